package core;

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
 * ESC/POS output for a network printer whose status is read back after the print, so a printer
 * out of paper or with its cover open reports a failure.
 */
public class SecureLanGenerator extends CommandParams {
    public SecureLanGenerator(PaperType type, Charset charset, List<Row> rows) {
        super(type, charset, rows);
    }

    @Override
    public Pair<Boolean, String> execute(OutputStream stream, InputStream input) throws IOException {
        super.execute(stream, input);
        return confirmStatus(stream, input);
    }
}
