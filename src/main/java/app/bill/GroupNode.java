/*
 * Keeps the text between a pair of brackets in its own FormulaParser and stands in the outer tree
 * as one operand. Evaluation, solving backwards and variable counts all go to that inner parser.
 * toString puts the original brackets back around it.
 */
package app.bill;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/**
 * A bracketed part of a formula, such as (a+b) or {a}: parsed on its own and used as one operand.
 */
final class GroupNode extends ExprNode {
    private final FormulaParser inner;
    private final char open;
    private final char close;

    public GroupNode(String text, SettingsProvider convert, char open, char close) {
        super(null);
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(convert, "convert");
        this.inner = new FormulaParser(text, convert);
        this.open = open;
        this.close = close;
    }

    /**
     * The variables named inside the brackets.
     */
    public Set<String> getVariables() {
        return inner.getVariables();
    }

    @Override
    public ExprNode visit(ExprNode exprNode) {
        Intrinsics.checkNotNullParameter(exprNode, "node");
        // A finished group hands itself to the next token: an operator with no left operand yet
        // takes the group as its left one.
        if (exprNode.getLeft() == null) {
            return exprNode.visit(this);
        }
        // A token that already holds a left operand cannot follow a finished group.
        throw new IllegalArgumentException("表达式错误");
    }

    @Override
    public Object evaluate() {
        return inner.evaluate();
    }

    @Override
    public Object reverse(Object value, String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return inner.reverse(value, key);
    }

    @Override
    public int countVariable(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return inner.countVariable(key);
    }

    /**
     * Uses the brackets it was built with, so a group opened with { prints with { }.
     */
    public String toString() {
        return open + inner.toString() + close;
    }
}
