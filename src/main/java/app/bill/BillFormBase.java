/*
 * Declares an empty interface that only extends BaseMarker.
 */
package app.bill;

public interface BillFormBase extends BaseMarker {
}
