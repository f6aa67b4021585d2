/*
 * Static access to the two default consumers as raw types, plus the stack-trace printer to stderr
 * that the error consumer delegates to.
 */
package flow;

public abstract class FlowConsumers {
    static {
        FlowConsume<Object> consume = FlowConsume.EMPTY_CONSUME;
    }

    public static FlowConsume getEmptyConsume() {
        return FlowConsume.EMPTY_CONSUME;
    }

    public static FlowConsume getErrorConsume() {
        return FlowConsume.ERROR_CONSUME;
    }

    public static void printError(Throwable e) {
        e.printStackTrace(System.err);
    }
}
