/*
 * Operations a printer connection offers, each of which may throw IOException: connecting and
 * disconnecting, starting and ending a job, resetting, and printing a barcode, a QR code or a
 * bitmap at a position.
 */
package printer;

import android.graphics.Bitmap;

import java.io.IOException;

public interface PrinterConnection2 {
    void beginJob() throws IOException;

    void connect() throws IOException;

    void disconnect() throws IOException;

    void endJob() throws IOException;

    void printBarcode(String content, BarcodeFormat barcodeFormat, int width, int height) throws IOException;

    void printBitmap(Bitmap bmp, int x, int y) throws IOException;

    void printQrCode(String content, int width, int height) throws IOException;

    void reset() throws IOException;
}
