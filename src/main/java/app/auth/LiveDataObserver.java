package app.auth;

import androidx.lifecycle.x_2;

import app.callback.ConfirmListener;

import m6.h_2;
import m6.m_2;

import z5.c_2;

/** 把函数包装成 Observer, equals/hashCode 委托给被包装的函数 */
final class LiveDataObserver implements x_2, h_2 {
    /**
     * Stored as given; ʻ() returns this same listener, and equals and hashCode both go through it.
     */
    private final ConfirmListener function;
    LiveDataObserver(ConfirmListener function) {
        this.function = function;
    }
    @Override
    public final void ʼ(Object value) {
        function.invoke(value);
    }
    @Override
    public final boolean equals(Object other) {
        // Only objects implementing both x_2 and h_2 can be equal; the rest is decided by m_2.ʼ on
        // both ʻ() values.
        return other instanceof x_2 && other instanceof h_2
                ? m_2.ʼ(ʻ(), ((h_2) other).ʻ())
                : false;
    }
    @Override
    public final int hashCode() {
        // Throws NullPointerException if constructed with a null listener.
        return ʻ().hashCode();
    }
    @Override
    public final c_2 ʻ() {
        return function;
    }
}
