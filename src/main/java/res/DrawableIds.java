/*
 * Lists forty-five named int constants in an abstract holder. Each is a compile-time constant that
 * javac copies into referencing classes, so reading one neither loads nor initializes this class.
 */
package res;

/**
 * Abstract only to block direct instantiation; it declares no methods or state beyond the
 * constants.
 */
public abstract class DrawableIds {

    /**
     * Up to drawableRes30 the fields alternate between two value ranges. Odd suffixes stay within
     * 2131230764 to 2131230788, while even ones sit between 2131230824 and 2131230840, so
     * neighbouring names are not neighbouring values.
     */
    public static final int drawableRes1 = 2131230764;
    public static final int drawableRes2 = 2131230824;
    public static final int drawableRes3 = 2131230766;
    public static final int drawableRes4 = 2131230826;
    public static final int drawableRes5 = 2131230767;
    public static final int drawableRes6 = 2131230825;
    public static final int drawableRes7 = 2131230768;
    public static final int drawableRes8 = 2131230828;
    public static final int drawableRes9 = 2131230771;
    public static final int drawableRes10 = 2131230827;
    public static final int drawableRes11 = 2131230772;
    public static final int drawableRes12 = 2131230830;
    public static final int drawableRes13 = 2131230773;
    public static final int drawableRes14 = 2131230833;
    public static final int drawableRes15 = 2131230774;
    public static final int drawableRes16 = 2131230831;
    public static final int drawableRes17 = 2131230779;
    public static final int drawableRes18 = 2131230835;
    public static final int drawableRes19 = 2131230780;
    public static final int drawableRes20 = 2131230834;
    public static final int drawableRes21 = 2131230781;
    public static final int drawableRes22 = 2131230837;
    public static final int drawableRes23 = 2131230783;
    public static final int drawableRes24 = 2131230836;
    public static final int drawableRes25 = 2131230784;
    public static final int drawableRes26 = 2131230838;
    public static final int drawableRes27 = 2131230785;
    public static final int drawableRes28 = 2131230840;
    public static final int drawableRes29 = 2131230788;
    public static final int drawableRes30 = 2131230829;
    public static final int drawableRes31 = 2131230790;
    public static final int drawableRes32 = 2131230791;
    public static final int drawableRes33 = 2131230822;
    public static final int drawableRes34 = 2131230793;
    public static final int drawableRes35 = 2131230823;
    public static final int drawableRes36 = 2131230794;
    public static final int drawableRes37 = 2131230841;
    public static final int drawableRes38 = 2131230795;
    public static final int drawableRes39 = 2131230839;
    /**
     * From drawableRes40 on, values ascend, and drawableRes41 through drawableRes45 are
     * consecutive, 2131230812 to 2131230816. All forty-five values differ, so each can serve as a
     * separate switch case label.
     */
    public static final int drawableRes40 = 2131230801;
    public static final int drawableRes41 = 2131230812;
    public static final int drawableRes42 = 2131230813;
    public static final int drawableRes43 = 2131230814;
    public static final int drawableRes44 = 2131230815;
    public static final int drawableRes45 = 2131230816;
}
