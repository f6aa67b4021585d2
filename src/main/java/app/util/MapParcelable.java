/*
 * Wraps a raw map for a Bundle. writeToParcel writes it with Parcel.writeMap, and CREATOR reads it
 * back into a new LinkedHashMap, so the receiver gets a rebuilt map, not the one it was given.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Carries a map in a Bundle or an Intent; the entry order survives the parcel.
 */
public class MapParcelable implements Parcelable {
    public static final Creator<MapParcelable> CREATOR = new Creator<MapParcelable>() {
        @Override
        public MapParcelable createFromParcel(Parcel in) {
            Map map = new LinkedHashMap();
            in.readMap(map, MapParcelable.class.getClassLoader());
            return new MapParcelable(map);
        }

        @Override
        public MapParcelable[] newArray(int size) {
            return new MapParcelable[size];
        }
    };

    private final Map map;

    public MapParcelable(Map map) {
        // The map is kept by reference, not copied, so later changes to it are what gets written.
        this.map = map;
    }

    public Map getMap() {
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(map);
    }
}
