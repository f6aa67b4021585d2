package app.auth;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

import kotlin.Function;

/** 把函数包装成 Observer, equals/hashCode 委托给被包装的函数 */
final class LiveDataObserver implements Observer, FunctionAdapter {
    /**
     * Stored as given; getFunctionDelegate() returns this same listener, and equals and hashCode both go through it.
     */
    private final Function1 function;
    LiveDataObserver(Function1 function) {
        this.function = function;
    }
    @Override
    public final void onChanged(Object value) {
        function.invoke(value);
    }
    @Override
    public final boolean equals(Object other) {
        // Only objects implementing both Observer and FunctionAdapter can be equal; the rest is
        // decided by Intrinsics.areEqual on both getFunctionDelegate() values.
        return other instanceof Observer && other instanceof FunctionAdapter
                ? Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) other).getFunctionDelegate())
                : false;
    }
    @Override
    public final int hashCode() {
        // Throws NullPointerException if constructed with a null listener.
        return getFunctionDelegate().hashCode();
    }
    @Override
    public final Function getFunctionDelegate() {
        return function;
    }
}
