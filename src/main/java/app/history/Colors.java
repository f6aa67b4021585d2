/*
 * Three int constants, ID_1 to ID_3, whose values rise with the suffix.
 */
package app.history;

public abstract class Colors
{
  public static final int ID_1 = 2131100370;
  public static final int ID_2 = 2131100400;
  public static final int ID_3 = 2131100401;
}
