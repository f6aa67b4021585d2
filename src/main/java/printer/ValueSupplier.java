/*
 * Produces a value from an element; Element.evaluate passes itself.
 */
package printer;

public interface ValueSupplier<T extends Element, R> {
   R supply(T element);
}
