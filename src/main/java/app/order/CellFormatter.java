package app.order;

/**
 * One cell of a payload row: reads its value from the data supply and converts it.
 */
public interface CellFormatter {
    Object convert(DataSupply dataSupply);
}
