/*
 * Supplies the fixed document type code "DD" as a Kotlin one-argument function, ignoring the item
 * it receives.
 */
package app.order;

import kotlin.jvm.functions.Function1;

// DocType 提供器
final class DocTypeCode implements Function1 {
    public static final DocTypeCode INSTANCE = new DocTypeCode();

    @Override
    public Object invoke(Object p1) {
        return call((TextJsonItem) p1);
    }

    public final String call(TextJsonItem this_call) {
        return "DD";
    }
}
