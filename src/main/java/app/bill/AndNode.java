/*
 * Logical-AND node of the bill expression tree: visit attaches an incoming node while the tree is
 * built, and evaluate combines both children as booleans through AppUtils.toBoolean.
 */
package app.bill;

import app.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;

final class AndNode extends ExprNode {
    public AndNode() {
        super(null);
    }

    @Override
    public ExprNode visit(ExprNode exprNode) {
        Intrinsics.checkNotNullParameter(exprNode, "node");
        // Only another AND or OR node goes through insertLeft; every other node type goes through
        // wrap.
        if (!(exprNode instanceof AndNode) && !(exprNode instanceof OrNode)) {
            return wrap(exprNode);
        }
        return insertLeft(exprNode);
    }

    @Override
    public Boolean evaluate() {
        validate();
        ExprNode left = getLeft();
        Intrinsics.checkNotNull(left);
        // Both children are evaluated before the AND is applied, so the right side runs even when
        // the left is false.
        Object objEvaluate = left.evaluate();
        ExprNode right = getRight();
        Intrinsics.checkNotNull(right);
        Object objEvaluate2 = right.evaluate();
        return Boolean.valueOf(AppUtils.toBoolean(objEvaluate) && AppUtils.toBoolean(objEvaluate2));
    }

    public Boolean evaluateWith(boolean z, String str) {
        Intrinsics.checkNotNullParameter(str, "key");
        return evaluate();
    }

    public String toString() {
        ExprNode left = getLeft();
        ExprNode right = getRight();
        return left + "&&" + right;
    }

    @Override
    public Object reverse(Object obj, String str) {
        return evaluateWith(((Boolean) obj).booleanValue(), str);
    }
}
