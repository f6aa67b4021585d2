/*
 * Eleven int constants whose values rise with the numeric suffix, from 2131230924 for ID_1 to
 * 2131231115 for ID_11, though fields sort by name.
 */
package app.resources;

public abstract class Drawables
{
  public static final int ID_1 = 2131230924;
  public static final int ID_10 = 2131231097;
  public static final int ID_11 = 2131231115;
  public static final int ID_2 = 2131231062;
  public static final int ID_3 = 2131231064;
  public static final int ID_4 = 2131231077;
  public static final int ID_5 = 2131231078;
  public static final int ID_6 = 2131231079;
  public static final int ID_7 = 2131231088;
  public static final int ID_8 = 2131231089;
  public static final int ID_9 = 2131231091;
}
