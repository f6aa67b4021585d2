/*
 * A single-input transform whose apply may throw any Throwable.
 */
package flow;

@FunctionalInterface
public interface Function<I, O> {
    O apply(I i) throws Throwable;
}
