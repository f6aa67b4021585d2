/*
 * Supplies the userId field of the request: for any IntJsonField it returns
 * BaseApplication.getUserID(), read on each call. The field argument is only null-checked.
 */
package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class UserIdProvider extends Lambda implements Function1 {
    public static final UserIdProvider INSTANCE = new UserIdProvider();

    UserIdProvider() {
        super(1);
    }

    public final Integer invoke(IntJsonField userId) {
        Intrinsics.checkNotNullParameter(userId, "$this$userId");
        return BaseApplication.getUserID();
    }

    @Override
    public Object invoke(Object o) {
        return invoke((IntJsonField) o);
    }
}
