/*
 * One int constant; its simple class name also exists in app.resources.
 */
package app.history;

public abstract class Strings
{
  public static final int ID_1 = 2131886285;
}
