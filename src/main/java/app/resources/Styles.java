/*
 * Twenty-one int compile-time constants, copied into the classes that read them at compile time.
 * Values climb with the numeric suffix, from 2131952006 for ID_1 to 2131952750 for ID_21, while
 * the fields themselves are listed in string order of their names.
 */
package app.resources;

public abstract class Styles
{
  public static final int ID_1 = 2131952006;
  /**
   * ID_10 follows ID_1 here only because names sort as strings.
   */
  public static final int ID_10 = 2131952467;
  public static final int ID_11 = 2131952601;
  public static final int ID_12 = 2131952641;
  public static final int ID_13 = 2131952642;
  public static final int ID_14 = 2131952650;
  public static final int ID_15 = 2131952664;
  public static final int ID_16 = 2131952674;
  public static final int ID_17 = 2131952675;
  public static final int ID_18 = 2131952682;
  public static final int ID_19 = 2131952683;
  public static final int ID_2 = 2131952053;
  public static final int ID_20 = 2131952742;
  public static final int ID_21 = 2131952750;
  public static final int ID_3 = 2131952149;
  public static final int ID_4 = 2131952194;
  public static final int ID_5 = 2131952392;
  public static final int ID_6 = 2131952458;
  public static final int ID_7 = 2131952459;
  public static final int ID_8 = 2131952461;
  public static final int ID_9 = 2131952466;
}
