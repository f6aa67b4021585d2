/*
 * Singleton ContentType that TaskBuilder.addImage gives to the items it builds around a caller's
 * ValueSupplier.
 */
package printer;

public final class SupplyType extends ContentType {
    public static final SupplyType INSTANCE = new SupplyType();

    private SupplyType() {
        super(null);
    }
}
