/*
 * Base contract: subclasses build the launch intent, may answer early, and convert the activity
 * reply into a result.
 */
package app.result.contract;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultContract {
    /**
     * Input type depends on the subclass, which casts it.
     */
    public abstract Intent createIntent(Context context, Object input);

    // By default no result can be given without launching the intent.
    public SynchronousResult getSynchronousResult(Context context, Object input) {
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }

    /**
     * Receives the activity's result code and data, which may be null.
     */
    public abstract Object parseResult(int resultCode, Intent intent);

    /**
     * Holds a result obtained without launching; a null SynchronousResult means launch is needed.
     */
    public static final class SynchronousResult {
        private final Object value;

        public SynchronousResult(Object value) {
            this.value = value;
        }

        public final Object getValue() {
            return this.value;
        }
    }
}
