/*
 * Forty-seven int compile-time constants named ID_1 to ID_47, each inlined into whatever class
 * reads it, so a changed value takes effect only after those classes are recompiled. Fields appear
 * in string order of their names, not numeric order, and no two share a value.
 */
package app.resources;

public abstract class Attrs
{
  public static final int ID_1 = 2130968640;
  /**
   * String ordering puts ID_10 through ID_19 between ID_1 and ID_2, so a new ID_48 would belong
   * between ID_47 and ID_5.
   */
  public static final int ID_10 = 2130969364;
  public static final int ID_11 = 2130968740;
  public static final int ID_12 = 2130969370;
  public static final int ID_13 = 2130968770;
  public static final int ID_14 = 2130969373;
  public static final int ID_15 = 2130968804;
  public static final int ID_16 = 2130969371;
  public static final int ID_17 = 2130968805;
  public static final int ID_18 = 2130969397;
  public static final int ID_19 = 2130968807;
  /**
   * Values do not follow the suffix: ID_2 is 2130969358 while ID_3 is 2130968664, so code must not
   * infer order from names.
   */
  public static final int ID_2 = 2130969358;
  public static final int ID_20 = 2130969374;
  public static final int ID_21 = 2130968823;
  public static final int ID_22 = 2130969537;
  public static final int ID_23 = 2130968832;
  public static final int ID_24 = 2130969467;
  public static final int ID_25 = 2130968839;
  public static final int ID_26 = 2130969621;
  public static final int ID_27 = 2130968845;
  public static final int ID_28 = 2130969714;
  public static final int ID_29 = 2130968972;
  public static final int ID_3 = 2130968664;
  public static final int ID_30 = 2130969369;
  public static final int ID_31 = 2130968974;
  public static final int ID_32 = 2130968975;
  public static final int ID_33 = 2130969320;
  public static final int ID_34 = 2130968976;
  public static final int ID_35 = 2130969355;
  public static final int ID_36 = 2130968979;
  public static final int ID_37 = 2130969738;
  public static final int ID_38 = 2130969052;
  public static final int ID_39 = 2130969622;
  public static final int ID_4 = 2130969363;
  public static final int ID_40 = 2130969139;
  public static final int ID_41 = 2130969741;
  public static final int ID_42 = 2130969140;
  public static final int ID_43 = 2130969784;
  public static final int ID_44 = 2130969286;
  public static final int ID_45 = 2130969287;
  public static final int ID_46 = 2130969300;
  public static final int ID_47 = 2130969308;
  public static final int ID_5 = 2130968694;
  public static final int ID_6 = 2130969361;
  public static final int ID_7 = 2130968695;
  public static final int ID_8 = 2130969365;
  /**
   * ID_9, last in string order, is not the largest value; ID_43 at 2130969784 is.
   */
  public static final int ID_9 = 2130968697;
}
