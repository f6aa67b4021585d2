/*
 * Holds a single compile-time int constant, which javac inlines wherever it is referenced.
 */
package res;

public abstract class BoolIds {
    public static final int boolRes1 = 2131034112;
}
