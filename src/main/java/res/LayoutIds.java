/*
 * Holds twenty compile-time int constants that javac inlines into each class that reads them, so
 * an edited value needs its callers recompiled.
 */
package res;

/**
 * Values rise with the suffix but leave gaps: layoutRes1 is 2131492864, layoutRes2 skips to
 * 2131492866, and layoutRes20 jumps to 2131493140, so no value can be derived from its position.
 */
public abstract class LayoutIds {
    public static final int layoutRes1 = 2131492864;
    public static final int layoutRes2 = 2131492866;
    public static final int layoutRes3 = 2131492867;
    public static final int layoutRes4 = 2131492869;
    public static final int layoutRes5 = 2131492875;
    public static final int layoutRes6 = 2131492876;
    public static final int layoutRes7 = 2131492877;
    public static final int layoutRes8 = 2131492878;
    public static final int layoutRes9 = 2131492879;
    public static final int layoutRes10 = 2131492880;
    public static final int layoutRes11 = 2131492881;
    public static final int layoutRes12 = 2131492882;
    public static final int layoutRes13 = 2131492883;
    public static final int layoutRes14 = 2131492885;
    public static final int layoutRes15 = 2131492886;
    public static final int layoutRes16 = 2131492887;
    public static final int layoutRes17 = 2131492888;
    public static final int layoutRes18 = 2131492889;
    public static final int layoutRes19 = 2131492891;
    public static final int layoutRes20 = 2131493140;
}
