/*
 * Twenty int compile-time constants, copied into reading classes at compile time. Their values
 * increase with the numeric suffix, so ID_n is below ID_(n+1) for each n from 1 to 19.
 */
package app.resources;

public abstract class Layouts
{
  public static final int ID_1 = 2131492947;
  public static final int ID_10 = 2131493043;
  public static final int ID_11 = 2131493044;
  public static final int ID_12 = 2131493057;
  public static final int ID_13 = 2131493058;
  public static final int ID_14 = 2131493059;
  public static final int ID_15 = 2131493061;
  public static final int ID_16 = 2131493063;
  public static final int ID_17 = 2131493066;
  public static final int ID_18 = 2131493067;
  public static final int ID_19 = 2131493072;
  public static final int ID_2 = 2131492948;
  public static final int ID_20 = 2131493073;
  public static final int ID_3 = 2131492959;
  public static final int ID_4 = 2131492960;
  public static final int ID_5 = 2131492961;
  /**
   * From ID_5 at 2131492961 to ID_6 at 2131493038 the values jump by 77, the widest gap in this
   * class.
   */
  public static final int ID_6 = 2131493038;
  public static final int ID_7 = 2131493039;
  public static final int ID_8 = 2131493040;
  public static final int ID_9 = 2131493042;
}
