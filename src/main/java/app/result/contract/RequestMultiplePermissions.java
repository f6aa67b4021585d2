/*
 * Builds the intent that asks for several runtime permissions, answers without launching it when
 * every permission is already held, and turns the returned intent into a map from permission name
 * to grant flag. The intent is built by the shared Companion, which RequestPermission also uses,
 * so both contracts send the same action and extra key.
 */
package app.result.contract;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class RequestMultiplePermissions extends ResultContract {
    /**
     * Single shared instance, so callers such as RequestPermission can build the intent without a
     * contract object.
     */
    public static final Companion Companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, Object obj) {
        // Bridges the untyped base method; a non-array input fails on the cast.
        return createIntent(context, (String[]) obj);
    }

    public Intent createIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return Companion.createIntent(input);
    }

    @Override
    public ResultContract.SynchronousResult getSynchronousResult(Context context, Object obj) {
        return getSynchronousResult(context, (String[]) obj);
    }

    public ResultContract.SynchronousResult getSynchronousResult(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // Starts true so that a loop that checks every permission without a denial falls through
        // to the all-granted branch.
        boolean allGranted = true;
        if (input.length == 0) {
            // An empty request is answered at once with an empty map.
            return new ResultContract.SynchronousResult(MapsKt.emptyMap());
        }
        int length = input.length;
        int index = 0;
        while (true) {
            if (index >= length) {
                ResultContract.SynchronousResult synchronousResult = null;
                if (allGranted) {
                    // Capacity is the helper's sizing for the element count, raised to at least
                    // 16; three permissions still give 16.
                    int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
                    // Insertion order follows the input, and a permission listed twice ends up as
                    // one key.
                    Map map = new LinkedHashMap<>(capacity);
                    for (String element : input) {
                        Pair pair = TuplesKt.to(element, true);
                        map.put(pair.getFirst(), pair.getSecond());
                    }
                    return new ResultContract.SynchronousResult(map);
                }
                return synchronousResult;
            }
            String permission = input[index];
            // 0 is the PERMISSION_GRANTED code.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == 0) {
                allGranted = true;
            } else {
                allGranted = false;
            }
            if (allGranted) {
                index++;
            } else {
                // The first permission not held stops the scan and the method returns null,
                // meaning the request intent must be launched.
                break;
            }
        }
        return null;
    }

    @Override
    public Map parseResult(int resultCode, Intent intent) {
        // -1 is RESULT_OK; any other code, or a missing intent, yields an empty map.
        if (resultCode != -1) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }
        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] permissionGrantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (permissionGrantResults != null && permissions != null) {
            Collection arrayList = new ArrayList(permissionGrantResults.length);
            for (int grantResult : permissionGrantResults) {
                // Grant code 0 becomes true, any other code false.
                arrayList.add(grantResult == 0 ? true : false ? Boolean.TRUE : Boolean.FALSE);
            }
            // Null names are dropped, then names and flags are paired by position; zip stops at
            // the shorter list, and for a repeated name the later pair wins.
            Map result = MapsKt.toMap((Iterable) CollectionsKt.zip((Iterable) ArraysKt.filterNotNull(permissions), arrayList));
            return result;
        }
        return MapsKt.emptyMap();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Intent createIntent(String[] input) {
            Intrinsics.checkNotNullParameter(input, "input");
            Intent putExtra = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            // Fails fast if the builder returned null.
            Intrinsics.checkNotNullExpressionValue(putExtra, "Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)");
            return putExtra;
        }

        private Companion() {
        }
    }
}
