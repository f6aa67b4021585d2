/*
 * Literal text leaf of the expression tree; it evaluates to its fixed string and prints it in
 * single quotes, as in 'abc'.
 */
package app.bill;

import kotlin.jvm.internal.Intrinsics;

final class StringNode extends ExprNode {
    private final String text;

    public StringNode(String str) {
        super(null);
        Intrinsics.checkNotNullParameter(str, "data");
        this.text = str;
    }

    @Override
    public ExprNode visit(ExprNode exprNode) {
        Intrinsics.checkNotNullParameter(exprNode, "node");
        // Like the other leaves, it may only attach to a node with no left child, which then
        // places it through its own visit.
        if (exprNode.getLeft() == null) {
            return exprNode.visit(this);
        }
        throw new IllegalArgumentException("Failed requirement.".toString());
    }

    @Override
    public String evaluate() {
        ExprNode left = getLeft();
        if (left == null) {
            return this.text;
        }
        throw new IllegalArgumentException("表达式错误".toString());
    }

    public String reverseString(String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "value");
        Intrinsics.checkNotNullParameter(str2, "key");
        return evaluate();
    }

    public String toString() {
        return '\'' + evaluate() + '\'';
    }

    @Override
    public Object reverse(Object obj, String str) {
        return reverseString((String) obj, str);
    }
}
