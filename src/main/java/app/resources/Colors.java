/*
 * Eleven int constants whose values increase with the numeric suffix, from ID_1 at 2131099697 to
 * ID_11 at 2131100367, even though source order is by name string.
 */
package app.resources;

public abstract class Colors
{
  public static final int ID_1 = 2131099697;
  public static final int ID_10 = 2131100364;
  public static final int ID_11 = 2131100367;
  public static final int ID_2 = 2131099725;
  public static final int ID_3 = 2131099729;
  public static final int ID_4 = 2131099730;
  public static final int ID_5 = 2131099731;
  public static final int ID_6 = 2131099732;
  public static final int ID_7 = 2131100311;
  public static final int ID_8 = 2131100336;
  public static final int ID_9 = 2131100363;
}
