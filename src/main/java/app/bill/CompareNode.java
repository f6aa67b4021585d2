package app.bill;

import app.util.AppUtils;

import java.math.BigDecimal;

import kotlin.jvm.internal.Intrinsics;

/**
 * Binary comparison of two operands; it yields a Boolean. Numbers, and text that reads as a number,
 * are compared by value.
 */
abstract class CompareNode extends ExprNode {
    protected final Operator operator;

    protected CompareNode(Operator operator) {
        super(null);
        Intrinsics.checkNotNullParameter(operator, "operator");
        this.operator = operator;
    }

    /**
     * The first operand is taken as the left one. After that, arithmetic binds tighter and takes
     * the right operand; another comparison, AND or OR binds looser and takes this node over.
     */
    @Override
    public ExprNode visit(ExprNode exprNode) {
        Intrinsics.checkNotNullParameter(exprNode, "node");
        if (getLeft() == null) {
            return wrap(exprNode);
        }
        if (exprNode instanceof CompareNode || exprNode instanceof AndNode || exprNode instanceof OrNode) {
            return insertLeft(exprNode);
        }
        if (exprNode instanceof ArithmeticNode && getRight() != null) {
            return insertRight(exprNode);
        }
        return wrap(exprNode);
    }

    /**
     * Compares the operands: negative, zero or positive as for compareTo. Values that are not both
     * numbers are compared as text.
     */
    protected final int compareOperands() {
        validate();
        final Object left = getLeft().evaluate();
        final Object right = getRight().evaluate();
        if (isNumber(left) && isNumber(right)) {
            final BigDecimal l = AppUtils.toBigDecimal(left);
            return l.compareTo(AppUtils.toBigDecimal(right));
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static boolean isNumber(Object value) {
        return value instanceof Number || value instanceof String && AppUtils.isNumeric(value);
    }

    /**
     * A truth value cannot be solved backwards; this returns only the current result.
     */
    @Override
    public Object reverse(Object value, String key) {
        return evaluate();
    }

    public String toString() {
        return "" + getLeft() + operator + getRight();
    }
}
