/*
 * One-method predicate over HistoryItem; being functional, it can be a lambda.
 */
package app.history;

public interface ItemFilter {
  boolean accept(final HistoryItem item);
}
