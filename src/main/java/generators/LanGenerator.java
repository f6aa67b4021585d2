package generators;

import java.nio.charset.Charset;
import java.util.List;

import core.BluetoothPrintTask.PaperType;
import printer.Row;
import t1.CommandParams;

/**
 * ESC/POS output for a network printer that is not asked for its status.
 */
public class LanGenerator extends CommandParams {
    public LanGenerator(PaperType type, Charset charset, List<Row> rows) {
        super(type, charset, rows);
    }
}
