package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Carries a list (rows as maps, bill items, ...) in a Bundle or an Intent. The list given is kept
 * as it is, so changes to it show through until the wrapper is written to a parcel.
 */
public class ListParcelable implements Parcelable {
    public static final Creator<ListParcelable> CREATOR = new Creator<ListParcelable>() {
        @Override
        public ListParcelable createFromParcel(Parcel in) {
            return new ListParcelable(in.readArrayList(ListParcelable.class.getClassLoader()));
        }

        @Override
        public ListParcelable[] newArray(int size) {
            return new ListParcelable[size];
        }
    };

    private final List list;

    public ListParcelable(List list) {
        this.list = list;
    }

    public List getList() {
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(list);
    }
}
