/*
 * Twenty-seven int compile-time constants, each inlined into reading classes, with fields sorted
 * by name string and all values distinct, from 2131886124 (ID_1) to 2131886418 (ID_18).
 */
package app.resources;

public abstract class Strings
{
  public static final int ID_1 = 2131886124;
  /**
   * ID_10 through ID_15 hold the consecutive values 2131886296 to 2131886301.
   */
  public static final int ID_10 = 2131886296;
  public static final int ID_11 = 2131886297;
  public static final int ID_12 = 2131886298;
  public static final int ID_13 = 2131886299;
  public static final int ID_14 = 2131886300;
  public static final int ID_15 = 2131886301;
  public static final int ID_16 = 2131886312;
  public static final int ID_17 = 2131886313;
  /**
   * Values mostly rise with the suffix, but ID_18 at 2131886418 exceeds ID_19 at 2131886318, so
   * suffix order cannot stand in for value order.
   */
  public static final int ID_18 = 2131886418;
  public static final int ID_19 = 2131886318;
  public static final int ID_2 = 2131886180;
  public static final int ID_20 = 2131886319;
  public static final int ID_21 = 2131886327;
  public static final int ID_22 = 2131886334;
  public static final int ID_23 = 2131886335;
  public static final int ID_24 = 2131886336;
  public static final int ID_25 = 2131886337;
  public static final int ID_26 = 2131886338;
  public static final int ID_27 = 2131886357;
  public static final int ID_3 = 2131886181;
  public static final int ID_4 = 2131886182;
  public static final int ID_5 = 2131886184;
  public static final int ID_6 = 2131886203;
  public static final int ID_7 = 2131886205;
  public static final int ID_8 = 2131886238;
  public static final int ID_9 = 2131886287;
}
