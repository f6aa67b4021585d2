/*
 * Single-permission contract that reuses the multi-permission intent and reduces the answer to one
 * Boolean.
 */
package app.result.contract;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class RequestPermission extends ResultContract {
    @Override
    public Intent createIntent(Context context, Object obj) {
        return createIntent(context, (String) obj);
    }

    public Intent createIntent(Context context, String input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // The single permission is sent as a one-element array, so the result intent carries
        // arrays as well.
        return RequestMultiplePermissions.Companion.createIntent(new String[]{input});
    }

    @Override
    public ResultContract.SynchronousResult getSynchronousResult(Context context, Object obj) {
        return getSynchronousResult(context, (String) obj);
    }

    public ResultContract.SynchronousResult getSynchronousResult(Context context, String input) {
        boolean granted;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // A held permission is answered at once with true; otherwise null makes the caller launch
        // the request.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, input) == 0) {
            granted = true;
        } else {
            granted = false;
        }
        if (granted) {
            return new ResultContract.SynchronousResult(Boolean.TRUE);
        }
        return null;
    }

    @Override
    public Boolean parseResult(int resultCode, Intent intent) {
        // Only RESULT_OK (-1) with an intent is read; cancelled or empty replies count as not
        // granted.
        if (intent != null && resultCode == -1) {
            int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            boolean granted = false;
            // A missing results array leaves the answer false.
            if (grantResults != null) {
                // Granted when any of the results is a grant.
                for (int grantResult : grantResults) {
                    if (grantResult == 0) {
                        granted = true;
                        break;
                    }
                }
            }
            return granted;
        }
        return Boolean.FALSE;
    }
}
