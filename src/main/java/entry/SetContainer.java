/*
 * Lets a Set travel through an Android Parcel. Writing flattens the set to a list; reading fills a
 * list using this class's class loader and turns it back into a set. Iteration order follows the
 * list, but the concrete Set class is not kept, and the elements must be types that
 * Parcel.writeList supports.
 */
package entry;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SetContainer<T> implements Parcelable {
    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<SetContainer<?>> CREATOR = new  Creator<SetContainer<?>>() {
        @Override
        public SetContainer<? extends Object> createFromParcel(Parcel source) {
            Intrinsics.checkNotNullParameter(source, "source");
            return new SetContainer<>(source);
        }

        @Override
        public SetContainer<Object>[] newArray(int size) {
            return new SetContainer[size];
        }
    };
    public static final Companion Companion = new Companion();
    private Set<? extends T> set;

    public final void setSet(Set<? extends T> set) {
        Intrinsics.checkNotNullParameter(set, "<set-?>");
        this.set = set;
    }

    public final Set<T> getSet() {
        // Returns the stored reference itself, without copying, after a raw cast that drops the
        // wildcard.
        return (Set)this.set;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeList(CollectionsKt.toList(this.set));
    }

    public SetContainer(Set<? extends T> set) {
        Intrinsics.checkNotNullParameter(set, "set");
        this.set = set;
    }

    public SetContainer(Parcel source) {
        // Duplicates in the parcelled list collapse into one element when the set is rebuilt.
        this(CollectionsKt.toSet(readList(source)));
    }

    private static ArrayList readList(Parcel source) {
        Intrinsics.checkNotNullParameter(source, "source");
        ArrayList list = new ArrayList<>();
        // Elements are loaded with the app's class loader.
        source.readList(list, SetContainer.class.getClassLoader());
        return list;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
