/*
 * Creates a JsonBuilder for the bundle, runs the caller's build block on it to add elements, and
 * returns it with its JSON not yet built.
 */
package app.order;

import android.os.Bundle;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class JsonFactory {
    public static final JsonBuilder create(Bundle dataBundle, Function1<? super JsonBuilder, ?> build) {
        Intrinsics.checkNotNullParameter(dataBundle, "dataBundle");
        Intrinsics.checkNotNullParameter(build, "build");
        JsonBuilder jsonBuilder = new JsonBuilder(dataBundle);
        build.invoke(jsonBuilder);
        return jsonBuilder;
    }
}
