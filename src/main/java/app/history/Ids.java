/*
 * Eight int compile-time constants, inlined into each class that reads them, so changing a value
 * needs those classes recompiled.
 */
package app.history;

public abstract class Ids
{
  public static final int ID_1 = 2131296545;
  public static final int ID_2 = 2131296546;
  public static final int ID_3 = 2131296547;
  public static final int ID_4 = 2131297011;
  public static final int ID_5 = 2131297041;
  public static final int ID_6 = 2131297072;
  public static final int ID_7 = 2131297222;
  public static final int ID_8 = 2131297462;
}
