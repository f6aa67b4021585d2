package generators;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import core.BluetoothPrintTask.PaperType;
import kotlin.Pair;
import printer.Row;
import t1.CommandParams;

/**
 * ESC/POS output for a Bluetooth printer. In secure mode the printer's status is read back after
 * the print, so a printer out of paper or with its cover open reports a failure.
 */
public class BluetoothGenerator extends CommandParams {
    private final boolean secure;

    public BluetoothGenerator(PaperType type, Charset charset, List<Row> rows, boolean secure) {
        super(type, charset, rows);
        this.secure = secure;
    }

    public final boolean isSecure() {
        return secure;
    }

    @Override
    public Pair<Boolean, String> execute(OutputStream stream, InputStream input) throws IOException {
        Pair<Boolean, String> result = super.execute(stream, input);
        return secure ? confirmStatus(stream, input) : result;
    }
}
