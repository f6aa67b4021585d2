package app.order;

import android.os.Binder;
import android.os.Bundle;

/**
 * Carries a bill bundle to a fragment in the same process through Bundle.putBinder, so the bill
 * (with its detail lists) is handed over by reference instead of being parcelled.
 */
public class BundleBinder extends Binder {
    private final Bundle bundle;

    public BundleBinder(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
