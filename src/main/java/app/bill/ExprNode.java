package app.bill;

import kotlin.jvm.internal.Intrinsics;

/**
 * Node of a parsed formula. FormulaParser builds a binary tree token by token: each token is
 * handed to the current node's visit, which joins it to the tree and returns the node that takes
 * the next token. Operator nodes hold a left and a right operand; leaves hold none.
 */
abstract class ExprNode {
    private ExprNode parent;
    private ExprNode left;
    private ExprNode right;

    public ExprNode(ExprNode parent) {
        this.parent = parent;
    }

    public final ExprNode getParent() {
        return this.parent;
    }

    public final ExprNode getLeft() {
        return this.left;
    }

    public final ExprNode getRight() {
        return this.right;
    }

    /**
     * Joins node, the next token, to the tree and returns the node that takes the token after it.
     */
    public abstract ExprNode visit(ExprNode node);

    public abstract Object evaluate();

    /**
     * The value the variable key must hold for this node to evaluate to value.
     */
    public abstract Object reverse(Object value, String key);

    /**
     * How often the variable key occurs below this node.
     */
    public int countVariable(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        int count = 0;
        if (this.left != null) {
            count += this.left.countVariable(key);
        }
        if (this.right != null) {
            count += this.right.countVariable(key);
        }
        return count;
    }

    /**
     * An operator needs both operands before it is evaluated or extended.
     */
    protected final void validate() {
        if (this.left == null || this.right == null) {
            throw new IllegalArgumentException("表达式错误");
        }
    }

    /**
     * Takes node as the next operand: the left one first, then the right one. When both are
     * taken, node, an operator, takes over the right operand.
     */
    protected final ExprNode wrap(ExprNode node) {
        Intrinsics.checkNotNullParameter(node, "node");
        if (this.left == null) {
            this.left = node;
        } else if (this.right == null) {
            this.right = node;
        } else {
            return insertRight(node);
        }
        node.parent = this;
        return this;
    }

    /**
     * node, an operator that binds no tighter than this one, takes this node's subtree as its left
     * operand. Below a parent the parent decides, so a - b * c - d groups as (a - b * c) - d.
     */
    protected final ExprNode insertLeft(ExprNode node) {
        Intrinsics.checkNotNullParameter(node, "node");
        validate();
        if (this.parent != null) {
            return this.parent.visit(node);
        }
        node.left = this;
        this.parent = node;
        return node;
    }

    /**
     * node, an operator that binds tighter than this one, takes the right operand as its left one
     * and becomes the right operand.
     */
    protected final ExprNode insertRight(ExprNode node) {
        Intrinsics.checkNotNullParameter(node, "node");
        validate();
        node.left = this.right;
        this.right.parent = node;
        this.right = node;
        node.parent = this;
        return node;
    }
}
