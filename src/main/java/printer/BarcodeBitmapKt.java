/*
 * Turns a string into a black-and-white ARGB bitmap using ZXing writers: buildBitmap draws a Code
 * 128 or Code 39 barcode, and buildQrBitmap draws a QR code. Both methods encode into a BitMatrix,
 * walk it row by row to fill an int array in row-major order, then copy that array into a new
 * Bitmap. The two share no state and can be called in any order.
 */
package printer;

import android.graphics.Bitmap;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import kotlin.jvm.internal.Intrinsics;

public abstract class BarcodeBitmapKt {
    // Renders a one-dimensional barcode; set modules become black pixels, the rest white.
    public static final Bitmap buildBitmap(String value, boolean code128, int width, int height) {
        // Throws at once on a null value, before any encoding work.
        Intrinsics.checkNotNullParameter(value, "v");
        // The one flag picks both the writer and the format passed to it, so the two always agree:
        // true gives Code 128 and false gives Code 39.
        BitMatrix matrix = (code128 ? new Code128Writer() : new Code39Writer()).encode(value, code128 ? com.google.zxing.BarcodeFormat.CODE_128 : com.google.zxing.BarcodeFormat.CODE_39, width, height);
        // The parameters are overwritten with the matrix's real size, which the loop, the pixel
        // array and the bitmap all use.
        width = matrix.getWidth();
        height = matrix.getHeight();
        // Pixels are stored at index y * width + x, so with width 100 module (3, 2) lands at 203.
        int[] pixels = new int[width * height];
        int y = 0;
        while (y < height) {
            int nextY = y + 1;
            int x = 0;
            while (x < width) {
                int nextX = x + 1;
                if (matrix.get(x, y)) {
                    // -16777216 is 0xFF000000, opaque black; the -1 below is 0xFFFFFFFF, opaque
                    // white.
                    pixels[(y * width) + x] = -16777216;
                } else {
                    pixels[(y * width) + x] = -1;
                }
                x = nextX;
            }
            y = nextY;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Stride equals width because the array has no padding between rows.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(width, heig…h,0,0,width,height)\n    }");
        return bitmap;
    }

    // Renders a QR code; the bitmap takes the size of the encoded matrix.
    public static final Bitmap buildQrBitmap(String value, int width, int height) {
        Intrinsics.checkNotNullParameter(value, "v");
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(value, com.google.zxing.BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            // The value does not fit in a QR code.
            throw new IllegalArgumentException(e);
        }
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        int y = 0;
        while (y < matrixHeight) {
            int nextY = y + 1;
            int x = 0;
            while (x < matrixWidth) {
                int nextX = x + 1;
                if (matrix.get(x, y)) {
                    pixels[(y * matrixWidth) + x] = -16777216;
                } else {
                    pixels[(y * matrixWidth) + x] = -1;
                }
                x = nextX;
            }
            y = nextY;
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(width, heig…h,0,0,width,height)\n    }");
        return bitmap;
    }
}
