package html;

import android.graphics.Bitmap;

import printer.BarcodeFormat;

/**
 * A piece of an HTML print page: it writes itself as HTML and takes the print operations of a
 * line (bold, underline, double height, QR code, barcode, image).
 */
public interface Writable {
    void writeTo(StringBuilder sb);

    void bold();

    void underline();

    void doubleLine();

    void qrCode(String value, int width, int height);

    void barcode(String value, BarcodeFormat type, int width, int height);

    void image(Bitmap bitmap, int width, int height);
}
