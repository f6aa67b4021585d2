/*
 * Coroutine dispatcher and plain Executor that sends every block to the default dispatcher limited
 * to a parallelism of one, so blocks never run at the same time. execute wraps a Runnable with an
 * empty coroutine context and goes through the same dispatch path. The private constructor leaves
 * INSTANCE as the only instance, and close does nothing, so the dispatcher stays usable after
 * close.
 */
package flow;

import java.util.concurrent.Executor;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;

public final class SingleScheduler extends ExecutorCoroutineDispatcher implements Executor, CoroutineContext {
    public static final SingleScheduler INSTANCE = new SingleScheduler();
    
    private static final CoroutineDispatcher limitedDispatcher = Dispatchers.getDefault().limitedParallelism(1, null);

    private SingleScheduler() {
    }

    private static void getDefault$annotations() {
    }

    public Executor getExecutor() {
        return this;
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        limitedDispatcher.dispatch(context, block);
    }

    @Override
    public void execute(Runnable command) {
        dispatch(EmptyCoroutineContext.INSTANCE, command);
    }

    @Override
    public void close() {
    }
}
