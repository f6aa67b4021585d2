package app.order;

import kotlin.jvm.internal.Intrinsics;

/**
 * One token of an ExpressionParser expression in postfix order: an operand, whose text is a
 * number or a key, or an operator, whose kind tells the operation.
 */
public final class Token {
    private final StatusKind operator;
    private final String value;

    public Token(StatusKind operator, String value) {
        Intrinsics.checkNotNullParameter(operator, "operator");
        Intrinsics.checkNotNullParameter(value, "value");
        this.operator = operator;
        this.value = value;
    }

    /**
     * Operands carry the Invalid kind; every other kind is an operator.
     */
    public boolean isOperator() {
        return !(this.operator instanceof StatusKind.Invalid);
    }

    public StatusKind getOperator() {
        return this.operator;
    }

    public String getValue() {
        return this.value;
    }
}
