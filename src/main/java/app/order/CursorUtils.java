/*
 * Exposes an Android Cursor as an Iterable through CursorIterable, walking it forward or in
 * reverse, and provides one shared one-argument function that does nothing except reject null.
 */
package app.order;

import android.database.Cursor;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

/**
 * 游标工具类
 */
public abstract class CursorUtils {
    /**
     * Built once and shared, so getNoOpAction returns the same instance on every call.
     */
    private static final Function1 noOpAction = CursorUtils.NoOpConsumer.INSTANCE;

    public static final Iterable asIterable(Cursor $this$rows, boolean reverse) {
        Intrinsics.checkNotNullParameter($this$rows, "<this>");
        return new CursorIterable($this$rows, reverse);
    }

    // 默认参数入口：未传 reverse 时取 false
    public static Iterable asIterable$default(Cursor cursor, boolean reverse, int mask, Object marker) {
        // Bit 0 of the mask means reverse was omitted, so any value that was passed in is replaced
        // by false.
        if ((mask & 1) != 0) {
            reverse = false;
        }

        return CursorUtils.asIterable(cursor, reverse);
    }

    public static final Function1 getNoOpAction() {
        return noOpAction;
    }

    static final class NoOpConsumer extends Lambda implements Function1 {
        public static final CursorUtils.NoOpConsumer INSTANCE = new CursorUtils.NoOpConsumer();

        NoOpConsumer() {
            super(1);
        }

        public final void consume(Object it) {
            Intrinsics.checkNotNullParameter(it, "it");
        }

        @Override
        public Object invoke(Object p1) {
            // Delegates to consume, which throws on a null argument, then returns Unit as the
            // Function1 result.
            this.consume(p1);
            return Unit.INSTANCE;
        }
    }
}
