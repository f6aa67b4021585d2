/*
 * Enumerates arithmetic and comparison operators, each holding a priority and a symbol: * and / at
 * 32, + and - at 16, comparisons at 4.
 */
package app.bill;

enum Operator {
    ADD(16, "+"),
    MINUS(16, "-"),
    MULTI(32, "*"),
    DIV(32, "/"),
    EQUAL(4, "=="),
    UNEQUAL(4, "!="),
    BE(4, ">="),
    LE(4, "<="),
    BT(4, ">"),
    LT(4, "<");

    private final int priority;
    private final String symbol;

    Operator(int priority, String symbol) {
        this.priority = priority;
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return this.symbol;
    }

    public final int getPriority() {
        return this.priority;
    }
}
