package app.order;

import java.util.Map;

/**
 * Reads the values of one row: a goods item or an account line.
 */
public final class CellContext implements DataSupply {
    private final Map row;

    public CellContext(Map row) {
        this.row = row;
    }

    @Override
    public Object get(String key) {
        return row.get(key);
    }
}
