/*
 * Four int constants whose values are consecutive, 2130837534 through 2130837537.
 */
package app.resources;

public abstract class Animators
{
  public static final int ID_1 = 2130837534;
  public static final int ID_2 = 2130837535;
  public static final int ID_3 = 2130837536;
  public static final int ID_4 = 2130837537;
}
