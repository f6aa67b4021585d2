/*
 * One int constant; app.resources has a class with the same simple name.
 */
package app.history;

public abstract class Layouts
{
  public static final int ID_1 = 2131492935;
}
