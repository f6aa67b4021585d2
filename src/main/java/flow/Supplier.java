/*
 * A receiver notified of each supplied value, of an error, or of completion.
 */
package flow;

public interface Supplier<T> {

    void supply(T t);

    void error(Throwable t);

    void complete();

}
