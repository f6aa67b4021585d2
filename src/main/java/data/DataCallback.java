package data;

import java.util.List;
import java.util.Map;

/**
 * Receives the result of a server Call run by a {@link DataLoader}: the rows (one map per row,
 * keyed by field name), the field names in column order and whether no row came back; or the
 * error text and the exception behind it.
 */
public interface DataCallback {

    void onDataLoaded(List<Map<String, String>> list, String[] keywords, boolean isEmpty);

    void onError(String message, Exception exception);
}
