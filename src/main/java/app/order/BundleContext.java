package app.order;

import android.os.Bundle;

/**
 * Reads the values of a bill kept in a Bundle.
 */
public final class BundleContext implements DataSupply {
    private final Bundle bundle;

    public BundleContext(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public Object get(String key) {
        return bundle.get(key);
    }
}
