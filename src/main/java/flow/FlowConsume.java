/*
 * A consumer that may throw; the defaults print values to stdout and errors as stack traces.
 */
package flow;

public interface FlowConsume<T> {
    FlowConsume<Object> EMPTY_CONSUME = System.out::println;
    FlowConsume<Throwable> ERROR_CONSUME = FlowConsumers::printError;

    void consume(T t) throws Exception;
}
