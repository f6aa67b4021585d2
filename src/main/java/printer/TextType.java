/*
 * Singleton ContentType that TaskBuilder.addQrCode gives to the QR code items it builds.
 */
package printer;

public final class TextType extends ContentType {
    public static final TextType INSTANCE = new TextType();

    private TextType() {
        super(null);
    }
}
