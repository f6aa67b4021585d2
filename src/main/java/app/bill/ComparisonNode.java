/*
 * Turns the sign from compareOperands into a Boolean for the four ordering operators; any other
 * operator throws.
 */
package app.bill;

/**
 * &gt;=, &lt;=, &gt; or &lt; of two operands.
 */
final class ComparisonNode extends CompareNode {
    public ComparisonNode(Operator operator) {
        super(operator);
    }

    @Override
    public Boolean evaluate() {
        // Numbers compare by value, so "10" against 9 is positive and BT yields true; compared as
        // text, it would be negative.
        final int result = compareOperands();
        switch (operator) {
            case BE:
                return result >= 0;
            case LE:
                return result <= 0;
            case BT:
                return result > 0;
            case LT:
                return result < 0;
            default:
                throw new UnsupportedOperationException(operator.toString());
        }
    }
}
