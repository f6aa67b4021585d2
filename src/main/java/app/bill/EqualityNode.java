/*
 * Equality rides on compareOperands, so numeric text equals the same number; UNEQUAL negates it,
 * any other operator means ==.
 */
package app.bill;

/**
 * == or != of two operands.
 */
final class EqualityNode extends CompareNode {
    public EqualityNode(Operator operator) {
        super(operator);
    }

    @Override
    public Boolean evaluate() {
        final boolean equal = compareOperands() == 0;
        return operator == Operator.UNEQUAL ? !equal : equal;
    }
}
