/*
 * Starts a suspend lambda that has a receiver: it creates the coroutine without interception,
 * wraps it with the interceptor from completion's context, and resumes it once with Unit so the
 * body begins running.
 */
package coroutines;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public abstract class CoroutineStartKt {

    public static final void startCoroutine(@NotNull Function2 $this$startCoroutine, Object receiver, @NotNull Continuation completion) {
        Continuation $this$startCoroutine$iv;

        Intrinsics.checkNotNullParameter($this$startCoroutine, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        // completion supplies the coroutine's context and receives the lambda's final result or
        // exception.
        $this$startCoroutine$iv = IntrinsicsKt.createCoroutineUnintercepted($this$startCoroutine, receiver, completion);
        // intercepted() uses the ContinuationInterceptor in completion's context, such as a
        // dispatcher, so the resume below may run the body on another thread.
        Continuation ic = IntrinsicsKt.intercepted($this$startCoroutine$iv);
        Result.Companion companion = Result.Companion;
        ic.resumeWith(Unit.INSTANCE);

    }
}
