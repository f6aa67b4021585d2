/*
 * One int constant, ID_1, declared in an abstract holder that cannot be instantiated directly.
 */
package app.history;

public abstract class Raws
{
  public static final int ID_1 = 2131820572;
}
