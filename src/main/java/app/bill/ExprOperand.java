package app.bill;

/**
 * A formula, or a part of one, that can be evaluated and solved backwards for one of its variables.
 */
public interface ExprOperand {
    Object evaluate();

    /**
     * The value the variable key must hold for this operand to evaluate to value.
     */
    Object reverse(Object value, String key);

    /**
     * How often the variable key occurs in this operand.
     */
    int countVariable(String key);
}
