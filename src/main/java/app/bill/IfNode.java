package app.bill;

import app.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;

/**
 * if (condition) {value} else {other}: the first three nodes it is given are the condition, the
 * value when it holds and the value otherwise. Once complete it is used as one operand.
 */
final class IfNode extends ExprNode {
    private ExprNode condition;
    private ExprNode whenTrue;
    private ExprNode whenFalse;

    public IfNode() {
        super(null);
    }

    @Override
    public ExprNode visit(ExprNode exprNode) {
        Intrinsics.checkNotNullParameter(exprNode, "node");
        if (condition == null) {
            condition = exprNode;
        } else if (whenTrue == null) {
            whenTrue = exprNode;
        } else if (whenFalse == null) {
            whenFalse = exprNode;
        } else if (exprNode.getLeft() == null) {
            return exprNode.visit(this);
        } else {
            throw new IllegalArgumentException("表达式错误");
        }
        return this;
    }

    /**
     * The branch the condition picks; without an else branch a false condition picks none.
     */
    private ExprNode branch() {
        if (condition == null || whenTrue == null) {
            throw new IllegalArgumentException("表达式错误");
        }
        return AppUtils.toBoolean(condition.evaluate()) ? whenTrue : whenFalse;
    }

    @Override
    public Object evaluate() {
        final ExprNode branch = branch();
        return branch == null ? null : branch.evaluate();
    }

    @Override
    public Object reverse(Object value, String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        final ExprNode branch = branch();
        return branch == null ? null : branch.reverse(value, key);
    }

    /**
     * Counts in the branch the condition picks, the only one a value can be solved through.
     */
    @Override
    public int countVariable(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        final ExprNode branch = branch();
        return branch == null ? 0 : branch.countVariable(key);
    }

    public String toString() {
        return "if(" + condition + ")" + whenTrue + (whenFalse == null ? "" : "else" + whenFalse);
    }
}
