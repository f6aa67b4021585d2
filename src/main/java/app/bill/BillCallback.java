/*
 * Names the BillActionListener2 contract for bill callbacks without adding members.
 */
package app.bill;

public interface BillCallback extends BillActionListener2 {
}
