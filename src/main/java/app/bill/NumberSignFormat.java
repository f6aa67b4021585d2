/*
 * A constant boolean leaf of the expression tree: visit hands it to an operator that still lacks
 * its left operand, and evaluate and reverse both give back the stored flag.
 */
package app.bill;

import kotlin.jvm.internal.Intrinsics;

/**
 * The constant true or false of a formula.
 */
final class NumberSignFormat extends ExprNode {
    private final boolean value;

    public NumberSignFormat(boolean value) {
        super(null);
        this.value = value;
    }

    @Override
    public ExprNode visit(ExprNode exprNode) {
        Intrinsics.checkNotNullParameter(exprNode, "node");
        if (exprNode.getLeft() == null) {
            return exprNode.visit(this);
        }
        throw new IllegalArgumentException("表达式错误");
    }

    @Override
    public Boolean evaluate() {
        return value;
    }

    @Override
    public Object reverse(Object value, String key) {
        // Reversing a constant yields the constant itself; the target value and key are ignored.
        return evaluate();
    }

    public String toString() {
        return String.valueOf(value);
    }
}
