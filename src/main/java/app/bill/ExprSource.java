/*
 * Declares no members of its own; it only extends BillActionListener2.
 */
package app.bill;

public interface ExprSource extends BillActionListener2 {
}
