/*
 * A constant number leaf of the expression tree: visit offers it to an operator that still lacks
 * its left operand, and evaluate and reverse both return the stored number unchanged.
 */
package app.bill;

import kotlin.jvm.internal.Intrinsics;

/**
 * Constant number leaf; it carries no variable.
 */
final class NumberNode extends ExprNode {
    private final Number value;

    public NumberNode(Number value) {
        super(null);
        this.value = value;
    }

    @Override
    public ExprNode visit(ExprNode exprNode) {
        Intrinsics.checkNotNullParameter(exprNode, "node");
        // An operator that already holds its left operand cannot take this constant, so the
        // formula is rejected.
        if (exprNode.getLeft() == null) {
            return exprNode.visit(this);
        }
        throw new IllegalArgumentException("表达式错误");
    }

    @Override
    public Object evaluate() {
        return value;
    }

    @Override
    public Object reverse(Object value, String key) {
        return evaluate();
    }

    public String toString() {
        return String.valueOf(value);
    }
}
