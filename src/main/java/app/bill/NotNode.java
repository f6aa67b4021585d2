package app.bill;

import app.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;

/**
 * Logical NOT of the operand that follows it.
 */
final class NotNode extends ExprNode {
    public NotNode() {
        super(null);
    }

    /**
     * The first node is the operand. A following comparison, AND or OR then takes this node as its
     * left operand; below a parent, the parent decides.
     */
    @Override
    public ExprNode visit(ExprNode exprNode) {
        Intrinsics.checkNotNullParameter(exprNode, "node");
        if (getLeft() == null) {
            return wrap(exprNode);
        }
        if (exprNode instanceof CompareNode || exprNode instanceof AndNode || exprNode instanceof OrNode) {
            if (getParent() != null) {
                return getParent().visit(exprNode);
            }
            return exprNode.visit(this);
        }
        throw new IllegalArgumentException("表达式错误" + exprNode);
    }

    @Override
    public Boolean evaluate() {
        final ExprNode operand = getLeft();
        if (operand == null) {
            throw new IllegalArgumentException("表达式错误");
        }
        return !AppUtils.toBoolean(operand.evaluate());
    }

    @Override
    public Object reverse(Object value, String key) {
        return evaluate();
    }

    public String toString() {
        return "!" + getLeft();
    }
}
