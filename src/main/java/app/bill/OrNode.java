/*
 * Logical OR node of the formula tree. visit places each incoming token; evaluate converts both
 * operands to booleans and ORs them.
 */
package app.bill;

import app.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;

/**
 * Logical OR of two operands, each converted with AppUtils.toBoolean.
 */
final class OrNode extends ExprNode {
    public OrNode() {
        super(null);
    }

    @Override
    public ExprNode visit(ExprNode exprNode) {
        Intrinsics.checkNotNullParameter(exprNode, "node");
        // Any node other than AND or OR becomes an operand via wrap: left first, then right. An
        // AND or OR node instead takes this node as its left operand, through the parent when
        // there is one.
        if (!(exprNode instanceof AndNode) && !(exprNode instanceof OrNode)) {
            return wrap(exprNode);
        }
        return insertLeft(exprNode);
    }

    @Override
    public Boolean evaluate() {
        // Throws when an operand is missing. Both operands are evaluated before the || is applied,
        // so the right side runs even when the left is true.
        validate();
        ExprNode left = getLeft();
        Intrinsics.checkNotNull(left);
        Object leftValue = left.evaluate();
        ExprNode right = getRight();
        Intrinsics.checkNotNull(right);
        Object rightValue = right.evaluate();
        return AppUtils.toBoolean(leftValue) || AppUtils.toBoolean(rightValue);
    }

    /**
     * A truth value cannot be solved backwards; this returns only the current result.
     */
    @Override
    public Object reverse(Object obj, String str) {
        return evaluate();
    }

    public String toString() {
        return getLeft() + "||" + getRight();
    }
}
