/*
 * Feeds each device location fix into the picker as if the user had tapped that point, and stops
 * locating once a fix carries an address.
 */
package app.report;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;

import kotlin.jvm.internal.Intrinsics;

public final class MapLocationListener extends BDAbstractLocationListener {
    final LocationPickerFragment fragment;
    MapLocationListener(LocationPickerFragment fragment) {
        this.fragment = fragment;

    }

    @Override
    public void onReceiveLocation(BDLocation it) {
        Intrinsics.checkNotNullParameter(it, "it");
        LatLng location = new LatLng(it.getLatitude(), it.getLongitude());

        LocationPickerFragment.reverseGeocodeAt(fragment, location);

        // Fixes without an address keep the client running, and each one adds another marker.
        if(it.getAddress().address!=null){
            LocationPickerFragment.getLocationClient(fragment).stop();
        }
    }
}
