/*
 * Starts coroutines in cancellable mode and passes any failure during startup to the completion
 * continuation. startCoroutineCancellable builds and intercepts a coroutine from a suspend lambda,
 * and startCoroutineSafely intercepts an existing continuation. Both then resume with Unit through
 * resumeCancellableWith. A throwable raised there is handed to completion as a failed Result and
 * then rethrown to the caller. startCoroutineCancellable$default fills the optional onCancellation
 * argument from a bit mask.
 */
package coroutines.internal;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import org.jetbrains.annotations.NotNull;

public abstract class CoroutineStarters {

    /**
     * Delivers e to the continuation as a failure, then rethrows it unchecked. The catch also
     * covers a throw from resumeWith itself, in which case that throwable replaces e.
     */
    private static final void resumeWithException(@NotNull Continuation<?> $this$resumeWithException, Throwable e) {
        try {
            Result.Companion companion = Result.Companion;
            $this$resumeWithException.resumeWith(ResultKt.createFailure(e));
            throw e;
        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable err) throws T {
        // The cast to T is erased, so err is thrown as it is. The declared return type lets
        // callers write throw rethrow(...).
        throw (T) err;
    }

    public static final void startCoroutineSafely(@NotNull Continuation<?> $this$startCoroutineSafely,@NotNull Continuation completion) {
        Continuation ic;
        try {
            ic= IntrinsicsKt.intercepted($this$startCoroutineSafely);
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(ic,Unit.INSTANCE);
        } catch (Throwable e) {
            CoroutineStarters.resumeWithException(completion, e);
        }

    }

    public static void startCoroutineCancellable$default(Function2 block,Object receiver,Continuation completion,Function1 onCancellation,
            int mask, Object marker){
        // Bit 4 means onCancellation was not supplied, so it becomes null. Other bits and marker
        // are not read.
        if ((mask & 4) != 0){
            onCancellation = null;
        }
        startCoroutineCancellable(block,receiver,completion,onCancellation);
    }

    public static final void startCoroutineCancellable(@NotNull Function2 $this$startCoroutineCancellable, Object receiver, @NotNull Continuation completion,  Function1 onCancellation) {
        Continuation ic;
        try {
            ic = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted($this$startCoroutineCancellable,receiver, completion));
            Result.Companion companion = Result.Companion;
            // kotlinx-coroutines 1.10 resumes without a cancellation handler; onCancellation is not used.
            DispatchedContinuationKt.resumeCancellableWith(ic, Unit.INSTANCE);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }

    }

}
