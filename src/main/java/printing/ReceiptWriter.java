/*
 * Renders a receipt's rows into a printer command byte stream and writes it out. generate clears
 * the inherited buffer and runs setup. For each row it writes the row with the row writer and
 * writeRow, then moves the position down by the row height times 8. It then finishes, logs the
 * bytes decoded with the charset, and writes them to the stream in one call. printBarcode emits a
 * BARCODE text command at the current position.
 */
package printing;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import printer.BarcodeFormat;
import printer.Row;

import core.BluetoothPrintTask.PaperType;
import t1.ReceiptBase;

public final class ReceiptWriter extends ReceiptBase {

    public ReceiptWriter(@NotNull PaperType type, @NotNull Charset charset, @NotNull List rows) {
        super(type, charset, rows);
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(charset, "charset");
        Intrinsics.checkNotNullParameter(rows, "rows");

    }

    @Nullable
    @Override
    public Pair generate(@NotNull OutputStream stream, @NotNull InputStream inputStream) throws IOException {
        Intrinsics.checkNotNullParameter(stream, "stream");
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");

        // The reset comes first so that bytes from an earlier generate call on this writer are not
        // sent again.
        buffer().reset();
        ReceiptBase.setup(this, 30, false, 2, null);

        for (Row row : (List<Row>) getRows()) {

            this.rowWriter().write(row);
            this.writeRow(row);
            // Each row advances the position by its height times 8. For example, height 3 at
            // position 100 moves to 124, where the next row or barcode starts.
            this.advance(this.position() + this.rowHeight(row) * 8);
        }

        this.finish();
        byte[] b = this.buffer().toByteArray();
        Intrinsics.checkNotNullExpressionValue(b, "b");
        Charset charset = this.getCharset();
        String str = "print content";
        Log.e(str, new String(b, charset));
        stream.write(b);
        return TuplesKt.to(Boolean.TRUE, "打印成功");
    }


    @Override
    public void printBarcode(@NotNull String data, @NotNull BarcodeFormat type, int widthInPixels, int heightInPixels) throws IOException {
        // A negative height, such as the -1 that BarcodeJob passes, keeps 96.
        int height = 96;
        Intrinsics.checkNotNullParameter(data, "v");
        Intrinsics.checkNotNullParameter(type, "type");
        if (heightInPixels >= 0) {
            height = heightInPixels;
        }
        // Each double quote in the data is replaced with \[\"] so it does not close the quoted
        // field early.
        this.writeLine("BARCODE 40," + this.position() + ",\"" + type +  "\"," + height + ",1,0,2,4,\"" + String.valueOf(data).replace("\"", "\\[\"]") + "\"\r\n");
    }
}
