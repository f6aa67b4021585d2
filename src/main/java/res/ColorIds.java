/*
 * Holds eight compile-time int constants, each inlined into the code that reads it. colorRes3
 * through colorRes8 are consecutive values, 2131099667 to 2131099672.
 */
package res;

public abstract class ColorIds {
    public static final int colorRes1 = 2131099653;
    public static final int colorRes2 = 2131099654;
    public static final int colorRes3 = 2131099667;
    public static final int colorRes4 = 2131099668;
    public static final int colorRes5 = 2131099669;
    public static final int colorRes6 = 2131099670;
    public static final int colorRes7 = 2131099671;
    public static final int colorRes8 = 2131099672;
}
