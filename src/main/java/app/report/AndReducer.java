/*
 * Combines two Boolean results with logical AND as a two-argument Kotlin function object; the
 * shared INSTANCE is what callers hand to a reduce step.
 */
package app.report;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Lambda;

// Reduces upload results: true only when every upload succeeded.
final class AndReducer extends Lambda implements Function2 {

    public static final AndReducer INSTANCE = new AndReducer();

    AndReducer() {
        super(2);
    }

    @Override
    public Object invoke(Object o, Object o1) {
        return and(((Boolean)o).booleanValue(), ((Boolean) o1).booleanValue());
    }

    public final Boolean and(boolean b, boolean b1) {
        return b && b1;
    }
}
