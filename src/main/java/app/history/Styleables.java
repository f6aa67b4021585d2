/*
 * INDEX_0 and INDEX_1 are positions within the two-element IDS array.
 */
package app.history;

public abstract class Styleables
{
  public static final int INDEX_0 = 0;
  public static final int INDEX_1 = 1;
  public static final int[] IDS = { 2130968638, 2130969539 };
}
