/*
 * Leaf of the expression tree that reads its value from a SettingsProvider by key and index, and
 * serves as the named variable that ArithmeticNode.reverse solves for.
 */
package app.bill;

import kotlin.jvm.internal.Intrinsics;

final class ConvertNode extends ExprNode {
    private final SettingsProvider convert;
    private final int index;
    private final String key;

    public ConvertNode(String str, int i2, SettingsProvider filterDataSourceContract) {
        super(null);
        Intrinsics.checkNotNullParameter(str, "key");
        Intrinsics.checkNotNullParameter(filterDataSourceContract, "convert");
        this.key = str;
        this.index = i2;
        this.convert = filterDataSourceContract;
    }

    @Override
    public ExprNode visit(ExprNode exprNode) {
        Intrinsics.checkNotNullParameter(exprNode, "node");
        // A leaf may only join a node that has no left child yet, and that node's visit places it;
        // otherwise the requirement fails.
        if (exprNode.getLeft() == null) {
            return exprNode.visit(this);
        }
        throw new IllegalArgumentException("Failed requirement.".toString());
    }

    @Override
    public Object evaluate() {
        ExprNode left = getLeft();
        if (left == null) {
            // getValue is called on every evaluation, and a null result is returned as null.
            Object obj = this.convert.getValue(this.key, this.index);
            if (obj == null) {
                return null;
            }
            return obj;
        }
        throw new IllegalArgumentException("表达式错误".toString());
    }

    @Override
    public Object reverse(Object obj, String str) {
        Intrinsics.checkNotNullParameter(str, "key");
        // A matching key means the target value itself is the answer. For any other key the node
        // acts as a constant and returns its current value, which must be non-null.
        if (Intrinsics.areEqual(str, this.key)) {
            return obj;
        }
        Object objEvaluate = evaluate();
        Intrinsics.checkNotNull(objEvaluate);
        return objEvaluate;
    }

    @Override
    public int countVariable(String str) {
        Intrinsics.checkNotNullParameter(str, "key");
        return Intrinsics.areEqual(str, this.key) ? 1 : 0;
    }

    public String toString() {
        // Shows the key and its value, so key qty holding 3 prints [qty](3).
        return '[' + this.key + "](" + evaluate() + ')';
    }
}
