/*
 * Holds four compile-time int constants that ascend with the suffix; javac inlines each into the
 * classes that read it.
 */
package res;

public abstract class StyleIds {
    public static final int styleRes1 = 2131951620;
    public static final int styleRes2 = 2131952170;
    public static final int styleRes3 = 2131952182;
    public static final int styleRes4 = 2131952183;

}
