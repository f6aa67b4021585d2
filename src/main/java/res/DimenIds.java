/*
 * Holds thirteen compile-time int constants that javac inlines at each use site, so changing a
 * value means rebuilding its callers.
 */
package res;

/**
 * Values come in separate runs, not one sequence: dimenRes1 and dimenRes2 are 2131165206 and
 * 2131165207, but dimenRes10 jumps to 2131165964, so no value can be worked out from its
 * neighbour's.
 */
public abstract class DimenIds {
    public static final int dimenRes1 = 2131165206;
    public static final int dimenRes2 = 2131165207;
    public static final int dimenRes3 = 2131165225;
    public static final int dimenRes4 = 2131165226;
    public static final int dimenRes5 = 2131165238;
    public static final int dimenRes6 = 2131165239;
    public static final int dimenRes7 = 2131165243;
    public static final int dimenRes8 = 2131165244;
    public static final int dimenRes9 = 2131165245;
    public static final int dimenRes10 = 2131165964;
    public static final int dimenRes11 = 2131165965;
    public static final int dimenRes12 = 2131165967;
    public static final int dimenRes13 = 2131165968;
}
