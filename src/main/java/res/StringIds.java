/*
 * Holds fourteen compile-time int constants, inlined at every use site and ascending with the
 * suffix.
 */
package res;

/**
 * stringRes2 through stringRes13 are consecutive, 2131886088 to 2131886099, while stringRes1 and
 * stringRes14 sit outside that run at 2131886083 and 2131886103.
 */
public abstract class StringIds {
    public static final int stringRes1 = 2131886083;
    public static final int stringRes2 = 2131886088;
    public static final int stringRes3 = 2131886089;
    public static final int stringRes4 = 2131886090;
    public static final int stringRes5 = 2131886091;
    public static final int stringRes6 = 2131886092;
    public static final int stringRes7 = 2131886093;
    public static final int stringRes8 = 2131886094;
    public static final int stringRes9 = 2131886095;
    public static final int stringRes10 = 2131886096;
    public static final int stringRes11 = 2131886097;
    public static final int stringRes12 = 2131886098;
    public static final int stringRes13 = 2131886099;
    public static final int stringRes14 = 2131886103;
}
