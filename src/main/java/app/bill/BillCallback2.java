/*
 * Marker interface that adds no members to BillActionListener2.
 */
package app.bill;

public interface BillCallback2 extends BillActionListener2 {

}
