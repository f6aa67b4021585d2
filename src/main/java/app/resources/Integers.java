/*
 * Two int compile-time constants, inlined into any class that reads them.
 */
package app.resources;

public abstract class Integers
{
  public static final int ID_1 = 2131361829;
  public static final int ID_2 = 2131361841;
}
