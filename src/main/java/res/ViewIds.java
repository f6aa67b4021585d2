/*
 * Gathers forty-two named int constants in an abstract holder. As compile-time constants, their
 * values are copied into referencing classes, so a changed value needs those callers rebuilt, and
 * reading one does not initialize this class.
 */
package res;

/**
 * Abstract only so it cannot be instantiated directly; it carries no methods or state besides the
 * constants.
 */
public abstract class ViewIds {
    /**
     * Through idRes26 the fields alternate between two ranges. Odd suffixes fall within 2131296319
     * to 2131296501, even ones within 2131297130 to 2131297393, so the suffix says nothing about a
     * value's size.
     */
    public static final int idRes1 = 2131296319;
    public static final int idRes2 = 2131297130;
    public static final int idRes3 = 2131296320;
    public static final int idRes4 = 2131297146;
    public static final int idRes5 = 2131296321;
    public static final int idRes6 = 2131297131;
    public static final int idRes7 = 2131296324;
    public static final int idRes8 = 2131297193;
    public static final int idRes9 = 2131296325;
    public static final int idRes10 = 2131297171;
    public static final int idRes11 = 2131296328;
    public static final int idRes12 = 2131297247;
    public static final int idRes13 = 2131296332;
    public static final int idRes14 = 2131297295;
    public static final int idRes15 = 2131296334;
    public static final int idRes16 = 2131297250;
    public static final int idRes17 = 2131296335;
    public static final int idRes18 = 2131297372;
    public static final int idRes19 = 2131296360;
    public static final int idRes20 = 2131297296;
    public static final int idRes21 = 2131296434;
    public static final int idRes22 = 2131297375;
    public static final int idRes23 = 2131296500;
    public static final int idRes24 = 2131297373;
    public static final int idRes25 = 2131296501;
    public static final int idRes26 = 2131297393;
    public static final int idRes27 = 2131296530;
    public static final int idRes28 = 2131296534;
    public static final int idRes29 = 2131297199;
    public static final int idRes30 = 2131296548;
    public static final int idRes31 = 2131296608;
    public static final int idRes32 = 2131297128;
    public static final int idRes33 = 2131296678;
    public static final int idRes34 = 2131297129;
    public static final int idRes35 = 2131296844;
    public static final int idRes36 = 2131296971;
    /**
     * From idRes37 on, values ascend, and idRes40 to idRes42 are consecutive, 2131297125 to
     * 2131297127. All forty-two values are distinct, so each can be a separate switch case label.
     */
    public static final int idRes37 = 2131297113;
    public static final int idRes38 = 2131297114;
    public static final int idRes39 = 2131297116;
    public static final int idRes40 = 2131297125;
    public static final int idRes41 = 2131297126;
    public static final int idRes42 = 2131297127;
}
