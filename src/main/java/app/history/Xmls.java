/*
 * One int compile-time constant, copied into any class that reads it.
 */
package app.history;

public abstract class Xmls
{
  public static final int ID_1 = 2132082690;
}
