/*
 * Binary arithmetic node for bill formulas: it evaluates add, subtract, multiply and divide over
 * BigDecimal operands, and can also run the formula backwards to find the value one variable must
 * take for a given result. visit places an incoming node using operator priority through
 * rebalance. evaluate and reverse both call validate first and then require non-null left and
 * right children. reverse uses countVariable on the children to find the single occurrence of the
 * variable, and hands the inverted value down that branch until the ConvertNode whose key matches
 * returns it.
 */
package app.bill;

import app.util.AppUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kotlin.jvm.internal.Intrinsics;

final class ArithmeticNode extends ExprNode {
    /**
     * Set at construction and never changed; its ordinal drives every switch through WhenMappings.
     */
    private final Operator operator;

    public ArithmeticNode(Operator operator) {
        super(null);
        Intrinsics.checkNotNullParameter(operator, "operator");
        this.operator = operator;
    }

    /**
     * An incoming arithmetic node with priority equal to or below this operator's goes through
     * insertLeft, and one with higher priority goes through insertRight; any non-arithmetic node
     * goes through wrap.
     */
    private final ExprNode rebalance(ExprNode exprNode) {
        if (exprNode instanceof ArithmeticNode) {
            if (((ArithmeticNode) exprNode).operator.getPriority() <= this.operator.getPriority()) {
                return insertLeft(exprNode);
            }
            return insertRight(exprNode);
        }
        return wrap(exprNode);
    }

    @Override
    public Object evaluate() {
        Object objAdd;
        validate();
        ExprNode left = getLeft();
        Intrinsics.checkNotNull(left);
        Object objEvaluate = left.evaluate();
        ExprNode right = getRight();
        Intrinsics.checkNotNull(right);
        Object objEvaluate2 = right.evaluate();
        int i2 = WhenMappings.$EnumSwitchMapping$0[this.operator.ordinal()];
        if (i2 == 1) {
            // Addition concatenates as text only when neither operand is a Number, so "a" and "b"
            // give "ab"; if either operand is a Number, both are parsed to BigDecimal, so 2 + 3.5
            // gives 5.5.
            if (!(objEvaluate instanceof Number) && !(objEvaluate2 instanceof Number)) {
                ExprNode right2 = getRight();
                Intrinsics.checkNotNull(right2);
                objAdd = "" + objEvaluate + right2.evaluate();
            } else {
                BigDecimal bigDecimal = AppUtils.toBigDecimal(objEvaluate);
                Intrinsics.checkNotNullExpressionValue(bigDecimal, "parse(leftValue)");
                BigDecimal bigDecimal2 = AppUtils.toBigDecimal(objEvaluate2);
                Intrinsics.checkNotNullExpressionValue(bigDecimal2, "parse(rightValue)");
                objAdd = bigDecimal.add(bigDecimal2);
                Intrinsics.checkNotNullExpressionValue(objAdd, "this.add(other)");
            }
        } else if (i2 == 2) {
            BigDecimal bigDecimal3 = AppUtils.toBigDecimal(objEvaluate);
            Intrinsics.checkNotNullExpressionValue(bigDecimal3, "parse(leftValue)");
            BigDecimal bigDecimal4 = AppUtils.toBigDecimal(objEvaluate2);
            Intrinsics.checkNotNullExpressionValue(bigDecimal4, "parse(rightValue)");
            objAdd = bigDecimal3.subtract(bigDecimal4);
            Intrinsics.checkNotNullExpressionValue(objAdd, "this.subtract(other)");
        } else if (i2 == 3) {
            BigDecimal bigDecimal5 = AppUtils.toBigDecimal(objEvaluate);
            Intrinsics.checkNotNullExpressionValue(bigDecimal5, "parse(leftValue)");
            BigDecimal bigDecimal6 = AppUtils.toBigDecimal(objEvaluate2);
            Intrinsics.checkNotNullExpressionValue(bigDecimal6, "parse(rightValue)");
            objAdd = bigDecimal5.multiply(bigDecimal6);
            Intrinsics.checkNotNullExpressionValue(objAdd, "this.multiply(other)");
        } else if (i2 != 4) {
            throw new UnsupportedOperationException(this.operator.toString());
        } else {
            // Division keeps 8 decimal places with HALF_UP rounding, so 2 / 3 gives 0.66666667; a
            // zero divisor makes BigDecimal throw ArithmeticException.
            objAdd = AppUtils.toBigDecimal(objEvaluate).divide(AppUtils.toBigDecimal(objEvaluate2), 8, RoundingMode.HALF_UP);
        }
        Intrinsics.checkNotNullExpressionValue(objAdd, "when (operator) {\n      …on(\"$operator\")\n        }");
        return objAdd;
    }

    /**
     * Solves for key: given the value this node should produce, it returns the value the variable
     * must hold. For example, with [a] + 5 and a target of 12, it passes 7 down to the left child.
     */
    @Override
    public Object reverse(Object obj, String str) {
        Object obj2 = obj;
        Intrinsics.checkNotNullParameter(obj2, "value");
        Intrinsics.checkNotNullParameter(str, "key");
        validate();
        ExprNode left = getLeft();
        Intrinsics.checkNotNull(left);
        int iCountVariable = left.countVariable(str);
        ExprNode right = getRight();
        Intrinsics.checkNotNull(right);
        int iCountVariable2 = iCountVariable + right.countVariable(str);
        // The variable must occur exactly once across both children, otherwise there is no single
        // inversion and an IllegalArgumentException is thrown.
        if (iCountVariable2 != 1) {
            throw new IllegalArgumentException("存在0个或多个变量" + str);
        }
        BigDecimal bigDecimal = AppUtils.toBigDecimal(obj2);
        ExprNode left2 = getLeft();
        Intrinsics.checkNotNull(left2);
        // True when the variable sits in the left child; this picks both the inversion formula and
        // the branch that receives the result.
        boolean z = left2.countVariable(str) == 1;
        // the side without the variable supplies the known value
        ExprNode left3 = z ? getRight() : getLeft();
        Intrinsics.checkNotNull(left3);
        BigDecimal bigDecimal2 = AppUtils.toBigDecimal(left3.evaluate());
        int i2 = WhenMappings.$EnumSwitchMapping$0[this.operator.ordinal()];
        // Addition inverts the same way from either side: the target minus the known operand.
        if (i2 == 1) {
            Intrinsics.checkNotNullExpressionValue(bigDecimal, "data");
            Intrinsics.checkNotNullExpressionValue(bigDecimal2, "reverseValue");
            BigDecimal bigDecimalSubtract = bigDecimal.subtract(bigDecimal2);
            Intrinsics.checkNotNullExpressionValue(bigDecimalSubtract, "this.subtract(other)");
            obj2 = bigDecimalSubtract;
        } else if (i2 != 2) {
            BigDecimal bigDecimalDivide = bigDecimal;
            // Multiplication divides the target by the known operand at 8 places with HALF_UP,
            // whichever side holds the variable.
            if (i2 == 3) {
                bigDecimalDivide = bigDecimal.divide(AppUtils.toBigDecimal(bigDecimal2), 8, RoundingMode.HALF_UP);
            } else {
                BigDecimal bigDecimalMultiply;
                if (i2 != 4) {
                    throw new UnsupportedOperationException(this.operator.toString());
                }
                // For division the side matters: x / k = d gives x = d * k, while k / x = d gives
                // x = k / d, so 10 / [a] = 4 yields 2.5.
                if (z) {
                    Intrinsics.checkNotNullExpressionValue(bigDecimal, "data");
                    Intrinsics.checkNotNullExpressionValue(bigDecimal2, "reverseValue");
                    BigDecimal bigDecimalMultiply2 = bigDecimal.multiply(bigDecimal2);
                    Intrinsics.checkNotNullExpressionValue(bigDecimalMultiply2, "this.multiply(other)");
                    bigDecimalMultiply = bigDecimalMultiply2;
                } else {
                    bigDecimalMultiply = bigDecimal2.divide(bigDecimal, 8, RoundingMode.HALF_UP);
                }
                bigDecimalDivide = bigDecimalMultiply;
            }
            obj2 = bigDecimalDivide;
        } else if (z) {
            Intrinsics.checkNotNullExpressionValue(bigDecimal, "data");
            Intrinsics.checkNotNullExpressionValue(bigDecimal2, "reverseValue");
            BigDecimal bigDecimalAdd = bigDecimal.add(bigDecimal2);
            Intrinsics.checkNotNullExpressionValue(bigDecimalAdd, "this.add(other)");
            obj2 = bigDecimalAdd;
        } else {
            Intrinsics.checkNotNullExpressionValue(bigDecimal2, "reverseValue");
            Intrinsics.checkNotNullExpressionValue(bigDecimal, "data");
            BigDecimal bigDecimalSubtract2 = bigDecimal2.subtract(bigDecimal);
            Intrinsics.checkNotNullExpressionValue(bigDecimalSubtract2, "this.subtract(other)");
            obj2 = bigDecimalSubtract2;
        }
        // The inverted value goes to the child holding the variable, which applies its own
        // inversion until the matching leaf returns it.
        if (z) {
            ExprNode left4 = getLeft();
            Intrinsics.checkNotNull(left4);
            Intrinsics.checkNotNullExpressionValue(obj2, "v");
            return left4.reverse(obj2, str);
        }
        ExprNode right2 = getRight();
        Intrinsics.checkNotNull(right2);
        Intrinsics.checkNotNullExpressionValue(obj2, "v");
        return right2.reverse(obj2, str);
    }

    @Override
    public ExprNode visit(ExprNode exprNode) {
        Intrinsics.checkNotNullParameter(exprNode, "node");
        boolean z = false;
        // Numbers, converted values, arithmetic, if and group nodes attach by priority. A string
        // is accepted only under ADD, where it means concatenation. Compare, AND and OR nodes go
        // through insertLeft, and any other type is rejected.
        if (!(exprNode instanceof NumberNode) && !(exprNode instanceof ConvertNode) && !(exprNode instanceof ArithmeticNode) && !(exprNode instanceof IfNode) && !(exprNode instanceof GroupNode)) {
            if (!(exprNode instanceof StringNode)) {
                if (!(exprNode instanceof CompareNode) && !(exprNode instanceof AndNode) && !(exprNode instanceof OrNode)) {
                    throw new IllegalArgumentException("不支持算术操作" + exprNode);
                }
                // A lower operator takes over this node, or, below a parent, the parent decides.
                return insertLeft(exprNode);
            }
            if (this.operator == Operator.ADD) {
                z = true;
            }
            if (!z) {
                throw new IllegalArgumentException(("字符串不支持" + this.operator + "操作").toString());
            }
            return rebalance(exprNode);
        }
        return rebalance(exprNode);
    }

    /**
     * Renders the left child, the operator and the right child with no separators, each through
     * its own toString.
     */
    public String toString() {
        return "" + getLeft() + this.operator + getRight();
    }

    /**
     * Maps each operator's ordinal to case numbers 1 to 4 (ADD, MINUS, MULTI, DIV) for the
     * switches in evaluate and reverse; any other operator stays 0 and ends in
     * UnsupportedOperationException there.
     */
    public static class WhenMappings {
        public static final int[] $EnumSwitchMapping$0;

        static {
            int[] iArr = new int[Operator.values().length];
            iArr[Operator.ADD.ordinal()] = 1;
            iArr[Operator.MINUS.ordinal()] = 2;
            iArr[Operator.MULTI.ordinal()] = 3;
            iArr[Operator.DIV.ordinal()] = 4;
            $EnumSwitchMapping$0 = iArr;
        }
    }
}
