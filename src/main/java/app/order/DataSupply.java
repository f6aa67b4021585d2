package app.order;

/**
 * Key to value source a payload field reads from: the bill's Bundle or one goods row.
 */
public interface DataSupply {
    /**
     * The value stored under key, or null when there is none.
     */
    Object get(String key);
}
