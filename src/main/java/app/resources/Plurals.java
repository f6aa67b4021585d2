/*
 * A single int compile-time constant, inlined into any class reading it.
 */
package app.resources;

public abstract class Plurals
{
  public static final int ID_1 = 2131755008;
}
