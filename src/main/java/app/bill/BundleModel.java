/*
 * Wraps a Bundle so a bill's values can travel as a Parcelable. writeToParcel writes the Bundle,
 * and CREATOR reads it back into a new wrapper, so the two must stay in step.
 */
package app.bill;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A bill read back from a Parcel: the Bundle that held its values.
 */
public class BundleModel implements Parcelable {
    public static final Parcelable.Creator<BundleModel> CREATOR = new Parcelable.Creator<BundleModel>() {
        @Override
        public BundleModel createFromParcel(Parcel source) {
            // The class's own loader is passed so the app's own Parcelable values inside the
            // Bundle can be rebuilt.
            return new BundleModel(source.readBundle(BundleModel.class.getClassLoader()));
        }

        @Override
        public BundleModel[] newArray(int size) {
            return new BundleModel[size];
        }
    };

    private final Bundle bundle;

    public BundleModel(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }
}
