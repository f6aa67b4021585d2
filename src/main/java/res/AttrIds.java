/*
 * Gathers forty named int constants in one holder class that other code references. Each field is
 * a compile-time constant, so javac copies its value into every class that uses it.
 */
package res;

/**
 * Declared abstract so it cannot be instantiated directly, and it holds nothing but constants.
 * Because values are inlined at use sites, changing one here leaves already compiled callers with
 * the old number until they are rebuilt. Reading a constant does not initialize this class.
 */
public abstract class AttrIds {
    /**
     * The suffix does not follow value order: attrRes2 is 2130969263 while attrRes3 is 2130968579,
     * so nothing may assume values rise with the suffix. All forty values differ, so each can be
     * its own switch case label.
     */
    public static final int attrRes1 = 2130968578;
    public static final int attrRes2 = 2130969263;
    public static final int attrRes3 = 2130968579;
    public static final int attrRes4 = 2130969442;
    public static final int attrRes5 = 2130968581;
    public static final int attrRes6 = 2130969420;
    public static final int attrRes7 = 2130968585;
    public static final int attrRes8 = 2130969469;
    public static final int attrRes9 = 2130968586;
    public static final int attrRes10 = 2130969467;
    public static final int attrRes11 = 2130968600;
    public static final int attrRes12 = 2130969494;
    public static final int attrRes13 = 2130968604;
    public static final int attrRes14 = 2130969653;
    public static final int attrRes15 = 2130968607;
    public static final int attrRes16 = 2130969543;
    public static final int attrRes17 = 2130968608;
    public static final int attrRes18 = 2130969783;
    public static final int attrRes19 = 2130968618;
    public static final int attrRes20 = 2130969729;
    public static final int attrRes21 = 2130968619;
    public static final int attrRes22 = 2130968620;
    public static final int attrRes23 = 2130969784;
    public static final int attrRes24 = 2130968640;
    public static final int attrRes25 = 2130968722;
    public static final int attrRes26 = 2130968740;
    public static final int attrRes27 = 2130969489;
    public static final int attrRes28 = 2130968751;
    public static final int attrRes29 = 2130968800;
    public static final int attrRes30 = 2130969126;
    public static final int attrRes31 = 2130968802;
    public static final int attrRes32 = 2130969262;
    public static final int attrRes33 = 2130968804;
    public static final int attrRes34 = 2130968805;
    public static final int attrRes35 = 2130968806;
    public static final int attrRes36 = 2130968832;
    public static final int attrRes37 = 2130968855;
    public static final int attrRes38 = 2130968936;
    public static final int attrRes39 = 2130968964;
    public static final int attrRes40 = 2130968972;
}
