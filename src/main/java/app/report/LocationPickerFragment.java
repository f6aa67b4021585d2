/*
 * Lets the user pick a place on a map and returns it as the activity's result. The starting point
 * comes from the fragment arguments or, once GPS and permissions allow it, from the device
 * location client, whose fixes come back through MapLocationListener into onMapLocationSelected.
 * Taps, typed searches and location fixes all end in a reverse geocode or nearby search. Their POI
 * results replace the rows in PoiAdapter and the markers on the map. markerLocation is the state
 * shared with PoiViewHolder: a row whose location equals it is checked, and onPrimaryAction hands
 * that row back to the caller.
 */
package app.report;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.fensatra.lite.R;

import app.binding.ShowcaseDetailBinding;
import app.util.DialogUtils;
import adapter.ListRecyclerAdapter;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class LocationPickerFragment extends ActionFragment {
    /**
     * Set in onCreateView; every method that touches the map or the search box needs it, so they
     * must run after the view exists, and the static getBinding returns null before then.
     */
    private ShowcaseDetailBinding binding;
    /**
     * Fine and coarse location are requested together; onPermissionResult and
     * onPermissionRationaleConfirmed walk this same array.
     */
    private final String[] locationPermissions;
    /**
     * Created eagerly and shared by forward geocoding (typed text with no centre point) and
     * reverse geocoding (taps, location fixes, empty nearby results); released in onDestroy.
     */
    private final GeoCoder geoCoder;
    /**
     * Runs the keyword searches around selectedLocation; its results replace the list and the
     * markers.
     */
    private final PoiSearch poiSearch;
    /**
     * Centre for nearby searches, redrawn with the my-location icon whenever the map is rebuilt.
     * It is assigned only from the "latLng" argument, so after taps or location fixes it stays
     * null and typed searches fall back to geocoding.
     */
    private LatLng selectedLocation;
    /**
     * The place currently chosen: rows whose location equals it exactly are checked,
     * onPrimaryAction returns the first such row, and marker clicks and row clicks move it.
     */
    private LatLng markerLocation;
    /**
     * City of the first POI from the latest reverse geocode; it scopes the forward geocode of
     * typed text and stays null until a reverse geocode has supplied one.
     */
    private String city;
    /**
     * The lazy fields are built on first use, so nothing that needs requireContext runs in the
     * constructor, and the location client is never created unless locating starts.
     */
    private final Lazy poiAdapter;
    /**
     * Registered in onAttach, before any path that launches it.
     */
    private ActivityResultLauncher permissionLauncher;
    private final Lazy locationClient;
    private final Lazy locationListener;
    private final Lazy myLocationIcon;
    private final Lazy grayLocationIcon;

    public LocationPickerFragment() {
        locationPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
        geoCoder = GeoCoder.newInstance();
        poiSearch = PoiSearch.newInstance();

        this.poiAdapter = LazyKt.lazy(new Function0<PoiAdapter>() {
            @Override
            public PoiAdapter invoke() {
                return new PoiAdapter(LocationPickerFragment.this);
            }
        });

        // Builds the client on first use and registers the lazily made MapLocationListener on it,
        // so every fix flows back into this fragment.
        locationClient = LazyKt.lazy(new Function0<LocationClient>() {
            @Override
            public LocationClient invoke() {
                try {
                    LocationClient locationClient = new LocationClient(requireContext());
                    MapLocationListener locationListener = getLocationListener();
                    locationClient.registerLocationListener(locationListener);
                    LocationClientOption option = new LocationClientOption();
                    //可选，设置是否使用gps，默认false
                    //使用高精度和仅用设备两种定位模式的，参数必须设置为true
                    option.setOpenGnss(true);

                    option.setCoorType("bd09ll");

                    // Asks for a fix every 5000 ms; MapLocationListener stops the client once a
                    // fix carries an address, which ends the repeats.
                    option.setScanSpan(5000);

                    // Address data is requested because MapLocationListener checks it to decide
                    // when to stop.
                    option.setIsNeedAddress(true);

                    option.setIsNeedLocationDescribe(true);

                    option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
                    locationClient.setLocOption(option);
                    return locationClient;
                } catch (Throwable e) {
                    // The throw is there because the lambda must end in a return or a throw;
                    // sneakyThrow itself never returns.
                    throw LocationPickerFragment.<RuntimeException>sneakyThrow(e);
                }
            }
        });

        this.locationListener = LazyKt.lazy(new Function0<MapLocationListener>() {
            @Override
            public MapLocationListener invoke() {
                return new MapLocationListener(LocationPickerFragment.this);
            }
        });

        this.myLocationIcon = LazyKt.lazy(new Function0<Bitmap>() {
            @Override
            public Bitmap invoke() {
                Bitmap bmp = createBitmapFromResource(LocationPickerFragment.this, R.drawable.ic_baseline_my_location_24);
                return bmp;

            }
        });

        this.grayLocationIcon = LazyKt.lazy(new Function0<Bitmap>() {
            @Override
            public Bitmap invoke() {
                Bitmap bmp = createBitmapFromResource(LocationPickerFragment.this, R.drawable.ic_baseline_location_on_24_gray);
                return bmp;

            }
        });
    }

    // 原样抛出异常，不包装为受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no cast takes place and any Throwable, checked
        // or not, leaves here without being declared.
        throw (T) thrown;
    }

    private final boolean isSameLocation(LatLng location, LatLng other) {
        // Equal objects, including two nulls, match at once; otherwise latitude and longitude must
        // be exactly equal, with no tolerance. A null other makes the latitude test false, and &&
        // then skips other.longitude.
        return Intrinsics.areEqual(location, other) || Intrinsics.areEqual(location.latitude, other != null ? other.latitude : null) && location.longitude == other.longitude;
    }

    private final Bitmap createBitmapFromDrawable(int resId) {
        // checkNotNull throws if the resource id resolves to no drawable.
        Drawable drawable = ContextCompat.getDrawable(requireContext(), resId);
        Intrinsics.checkNotNull(drawable);
        // The bitmap takes the drawable's intrinsic pixel size, e.g. a drawable 24dp wide on a
        // density-3 screen gives 72 pixels, and the drawable is drawn to fill it.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private final PoiAdapter getPoiAdapter() {
        return (PoiAdapter) this.poiAdapter.getValue();
    }

    private final LocationClient getLocationClient() {
        return (LocationClient) this.locationClient.getValue();
    }

    private final Bitmap getGrayLocationIcon() {
        return (Bitmap) this.grayLocationIcon.getValue();
    }

    private final MapLocationListener getLocationListener() {
        return (MapLocationListener) this.locationListener.getValue();
    }

    private final Bitmap getMyLocationIcon() {
        return (Bitmap) this.myLocationIcon.getValue();
    }

    /**
     * Returns true only when the GPS provider is on and both permissions are already granted.
     * Otherwise it starts the step that can change that and returns false. A later grant reaches
     * onPermissionResult, which starts locating itself. A null LocationManager skips the GPS
     * check.
     */
    private final boolean ensureLocationPermission() {
        LocationManager locationManager = (LocationManager) requireActivity().getSystemService("location");
        boolean b = true;
        boolean gpsDisabled = locationManager != null && !locationManager.isProviderEnabled("gps");
        if (gpsDisabled) {
            // GPS is checked first, so no permission request is made while it is off.
            DialogUtils.showConfirmDialogOptional(requireActivity(), "请打开GPS", (dialog, which) -> {
                startActivityForCode(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            }, null, false);
            return false;
        } else {
            // Both permissions must be granted; if either is missing the launcher asks for both.
            b = ContextCompat.checkSelfPermission(requireActivity().getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(requireActivity().getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            if (!b) {
                permissionLauncher.launch(locationPermissions);
                return false;
            } else {
                return true;
            }
        }
    }

    private final void startLocating() {
        // Turns on the map's own location layer, then starts the client, which creates it lazily;
        // fixes arrive in MapLocationListener.
        binding.mapView.getMap().setMyLocationEnabled(true);
        this.getLocationClient().start();
    }

    /**
     * Adds a draggable marker on top of the existing overlays without clearing them. When onlyOp
     * is true the camera also animates to the point at zoom 18 over 200 ms; the rebuild paths pass
     * false so the view stays where the user left it.
     */
    private final void addMarker(LatLng latLng, BitmapDescriptor icon, boolean onlyOp) {
        OverlayOptions option = new MarkerOptions()
                .position(latLng)
                .icon(icon)
                .draggable(true)
                .flat(true)
                .alpha(1.0F)
                .animateType(MarkerOptions.MarkerAnimateType.jump)
                .visible(true);
        this.binding.mapView.getMap().addOverlay(option);
        if (onlyOp) {
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(latLng).zoom(18.0F);
            this.binding.mapView.getMap().animateMapStatus(
                    MapStatusUpdateFactory.newMapStatus(builder.build())
                    , 200);
        }
    }

    /**
     * result maps each requested permission to whether it was granted. Every entry must be TRUE; a
     * missing key compares unequal to TRUE and counts as denied. On success locating starts
     * directly, because the only launch, in ensureLocationPermission, happens after the GPS check
     * has passed.
     */
    private static final void onPermissionResult(LocationPickerFragment fragment, Map result) {
        boolean granted = true;

        for (String per : fragment.locationPermissions) {
            granted = granted && Intrinsics.areEqual(result.get(per), Boolean.TRUE);
            if (!granted) break;
        }
        if (granted) {
            fragment.startLocating();
        } else {
            // On denial a dialog explains why; confirming goes to onPermissionRationaleConfirmed,
            // and cancelling only closes it.
            DialogUtils.showConfirmDialogOptional(fragment.requireContext(), fragment.getString(R.string.permissWarning)
                    , (dialog, which) -> {
                        onPermissionRationaleConfirmed(fragment, dialog, which);
                    }
                    , (dialog, which) -> {
                        dismissDialog(dialog, which);
                    }
                    , false);
        }
    }

    /**
     * Asks again only if the system would still show a rationale for every denied permission. Otherwise
     * the prompt would be suppressed, so the app's settings page opens instead.
     */
    private static final void onPermissionRationaleConfirmed(LocationPickerFragment fragment, DialogInterface dialog, int which) {
        boolean reRequestPermission = true;

        for (String per : fragment.locationPermissions) {
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), per) == PackageManager.PERMISSION_GRANTED) continue;
            reRequestPermission = reRequestPermission && fragment.shouldShowRequestPermissionRationale(per);
            if (!reRequestPermission) break;
        }
        // Going back through ensureLocationPermission rechecks GPS before the request is launched
        // again.
        if (reRequestPermission) {
            //还可以再次请求权限
            fragment.ensureLocationPermission();
        } else {
            //打开应用详情设置页
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI points the settings screen at this app's own details page.
            intent.setData(Uri.fromParts("package", fragment.requireActivity().getPackageName(), null));
            fragment.startActivity(intent);
        }
    }

    /**
     * Cancel handler for the rationale dialog.
     */
    private static final void dismissDialog(DialogInterface d, int which) {
        Intrinsics.checkNotNullParameter(d, "d");
        d.dismiss();
    }

    /**
     * Acts only on the search action with non-empty text. With a known selectedLocation it
     * searches nearby, up to 20 results within 2000 m, nearest first, and onGetPoiResult shows
     * them. Otherwise the text is geocoded within city, and a found point goes through
     * onMapLocationSelected.
     */
    private static final boolean onSearchEditorAction(LocationPickerFragment fragment, TextView view, int actionId, KeyEvent event) {
        String text = view.getText().toString();
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (text.length() > 0) {
                if (fragment.selectedLocation != null) {
                    //先根据已有的地址信息进行搜索
                    fragment.poiSearch.searchNearby((new PoiNearbySearchOption()).keyword(text).location(fragment.selectedLocation).radius(2000).sortType(PoiSortType.distance_from_near_to_far).pageNum(0).pageCapacity(20));
                } else {
                    //重新计算地址
                    fragment.geoCoder.geocode(new GeoCodeOption().city(fragment.city).address(text));
                }
            }
        }
        // Returning false leaves the event unconsumed, so the editor still applies its default
        // handling.
        return false;
    }

    /**
     * Shared entry point for taps, geocode hits and location fixes. It marks the point and moves
     * the camera at once. The reverse geocode result may later clear the map and redraw it with
     * the POIs around the point. markerLocation is left as it was.
     */
    private final void onMapLocationSelected(LatLng latLng) {
        geoCoder.reverseGeoCode((new ReverseGeoCodeOption()).location(latLng).newVersion(1));
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(this.getMyLocationIcon());
        Intrinsics.checkNotNullExpressionValue(icon, "fromBitmap(myLocationIcon)");
        this.addMarker(latLng, icon, true);
    }

    /**
     * Moves the selection to the tapped marker. The first pass finds the row of the old
     * markerLocation (-1 if none), the second the row of the new one. Both rows are rebound so
     * their checkboxes update, and the list scrolls to the new row. E.g. rows A, B, C, marker at
     * B, tap on C: prePgPos 1, curPgPos 2. A marker with no matching row still becomes
     * markerLocation.
     */
    private static final boolean onMarkerClick(LocationPickerFragment fragment, RecyclerView recyclerView, Marker marker) {
        int prePgPos = 0;
        Iterator poiIterator = fragment.getPoiAdapter().getItems().iterator();

        while (true) {
            if (!poiIterator.hasNext()) {
                prePgPos = -1;
                break;
            }
            // Rows without a location are dropped before they reach the adapter, so isSameLocation
            // gets a non-null location here.
            LatLng location = ((PoiInfo) poiIterator.next()).location;
            if (fragment.isSameLocation(location, fragment.markerLocation)) {
                break;
            }

            ++prePgPos;
        }
        // Updated between the two passes, so the first pass still sees the old value.
        fragment.markerLocation = marker.getPosition();
        int curPgPos = -1;
        int postPgPos = 0;
        Iterator itemIterator = fragment.getPoiAdapter().getItems().iterator();

        while (itemIterator.hasNext()) {
            LatLng location = ((PoiInfo) itemIterator.next()).location;
            Intrinsics.checkNotNullExpressionValue(location, "it.location");
            if (fragment.isSameLocation(location, fragment.markerLocation)) {
                curPgPos = postPgPos;
                break;
            }
            ++postPgPos;
        }

        if (prePgPos >= 0) {
            fragment.getPoiAdapter().setSelectedIndex(prePgPos);
        }

        if (curPgPos >= 0) {
            fragment.getPoiAdapter().setSelectedIndex(curPgPos);
            recyclerView.scrollToPosition(curPgPos);
        }

        return false;
    }

    /**
     * Used by the icon lazies; the drawable lookup calls requireContext, so the icons can first be
     * read once the fragment is attached.
     */
    public static final Bitmap createBitmapFromResource(LocationPickerFragment fragment, int resId) {
        return fragment.createBitmapFromDrawable(resId);
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // AndroidX rejects registration once the fragment is past its created state, so it is done
        // here; results arrive in onPermissionResult.
        ActivityResultLauncher launcher = this.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), result -> onPermissionResult(this, result));
        Intrinsics.checkNotNullExpressionValue(launcher, "registerForActivityResul…)\n            }\n        }");
        this.permissionLauncher = launcher;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        ShowcaseDetailBinding inflated = ShowcaseDetailBinding.inflate(inflater);
        Intrinsics.checkNotNullExpressionValue(inflated, "inflate(inflater)");
        this.binding = inflated;
        if (this.binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }
        LinearLayout root = this.binding.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map view gets onResume and onDestroy forwarded from this fragment.
        this.binding.mapView.onDestroy();
        // isInitialized avoids creating a client just to stop it when locating never started.
        if (this.locationClient.isInitialized()) {
            this.getLocationClient().stop();
        }
        // geoCoder and poiSearch are created in the constructor, so they are released here
        // whatever path the fragment took.
        this.geoCoder.destroy();
        this.poiSearch.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.binding.mapView.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // The POI list is built in code and added to photosView filling both dimensions (-1 is
        // MATCH_PARENT); the divider orientation 1 is vertical, matching the list.
        RecyclerView recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(this.getContext(), 1));
        recyclerView.setAdapter(this.getPoiAdapter());
        this.binding.photosView.addView(recyclerView, new LinearLayout.LayoutParams(-1, -1));
        this.setShowActionView(true);
        this.setActionResId(R.drawable.ic_baseline_check_32_white);
        this.setFragmentTitle("往来单位地址选择");
        this.poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult result) {
                // Only POIs with a location are kept, as the markers and the row checks need one.
                // A null result or POI list leaves the current list untouched. If that list is
                // empty, selectedLocation is reverse geocoded so nearby places still show.
                List allPoi = result != null ? result.getAllPoi() : null;
                List pois;
                if (allPoi != null) {
                    pois = new ArrayList();
                    Iterator poiIterator = allPoi.iterator();

                    while (poiIterator.hasNext()) {
                        PoiInfo info = (PoiInfo) poiIterator.next();
                        if (info.location != null) {
                            pois.add(info);
                        }
                    }
                } else {
                    pois = null;
                }

                if (pois == null) {
                    //没有找到附近地址
                    if (getPoiAdapter().isEmpty()) {
                        ReverseGeoCodeOption option = (new ReverseGeoCodeOption()).location(selectedLocation).newVersion(1);
                        geoCoder.reverseGeoCode(option);
                    }
                } else {
                    // A non-null result replaces everything, even when no POI had a location. The
                    // list and overlays are cleared and the centre marker is redrawn without
                    // moving the camera. Then one gray marker per POI is added.
                    getPoiAdapter().clearItems();
                    binding.mapView.getMap().clear();
                    LatLng location = selectedLocation;
                    if (location != null) {
                        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(getMyLocationIcon());
                        Intrinsics.checkNotNullExpressionValue(descriptor, "fromBitmap(myLocationIcon)");
                        showMarker(LocationPickerFragment.this, location, descriptor, false);
                    }

                    ArrayList<OverlayOptions> overlays = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pois, 10));
                    Iterator poiIterator = pois.iterator();

                    while (poiIterator.hasNext()) {
                        PoiInfo it = (PoiInfo) poiIterator.next();
                        OverlayOptions option = (OverlayOptions) (new MarkerOptions())
                                .position(it.location)
                                .icon(BitmapDescriptorFactory.fromBitmap(getGrayLocationIcon()))
                                .flat(true)
                                .alpha(1.0F)
                                .visible(true);
                        overlays.add(option);
                    }

                    getPoiAdapter().addAll((Collection) pois);
                    binding.mapView.getMap().addOverlays(overlays);
                }
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailResult result) {
                System.out.println(result);
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailSearchResult result) {
            }

            @Override
            public void onGetPoiIndoorResult(PoiIndoorResult result) {
                System.out.println(result);
            }
        });
        binding.mapView.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng p0) {
                Intrinsics.checkNotNullParameter(p0, "p0");
                LocationPickerFragment.this.onMapLocationSelected(p0);
            }

            @Override
            public void onMapPoiClick(MapPoi p0) {
                Intrinsics.checkNotNullParameter(p0, "p0");
                // A tap on one of the map's built-in POIs is handled like a tap on its position.
                onMapLocationSelected(((MapPoi) p0).getPosition());

            }
        });

        // recyclerView is captured so a marker tap can scroll the list to its row.
        this.binding.mapView.getMap().setOnMarkerClickListener((marker) -> onMarkerClick(this, recyclerView, marker));
        this.geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult p0) {
                // Does nothing unless the first POI has a city. The city is then kept for later
                // geocode searches. The list and map are rebuilt from every returned POI that has
                // a location, in the same way as in onGetPoiResult.
                Intrinsics.checkNotNullParameter(p0, "p0");
                List poiList = p0.getPoiList();
                if (poiList != null) {
                    PoiInfo firstPoi = (PoiInfo) CollectionsKt.firstOrNull(poiList);
                    if (firstPoi != null) {
                        String city = firstPoi.city;
                        if (city != null) {
                            setCity(LocationPickerFragment.this, city);
                            getPoiAdapter().clearItems();
                            binding.mapView.getMap().clear();
                            ListRecyclerAdapter adapter = getPoiAdapter();
                            List resultPois = new ArrayList();
                            for (Object poi : p0.getPoiList()) {
                                if (((PoiInfo) poi).location != null) {
                                    resultPois.add(poi);
                                }
                            }
                            // The adapter is filled before the markers are drawn; the centre
                            // marker appears only when the picker was opened with a location.
                            adapter.addAll((Collection) resultPois);
                            LatLng location = selectedLocation;
                            if (location != null) {
                                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(getMyLocationIcon());
                                Intrinsics.checkNotNullExpressionValue(descriptor, "fromBitmap(myLocationIcon)");
                                showMarker(LocationPickerFragment.this, location, descriptor, false);
                            }

                            Iterable poiIterable = resultPois;
                            // These markers use the jump animation, unlike the ones built in
                            // onGetPoiResult.
                            ArrayList<OverlayOptions> options = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(poiIterable, 10));
                            Iterator poiIterator = poiIterable.iterator();

                            while (poiIterator.hasNext()) {
                                PoiInfo it = (PoiInfo) poiIterator.next();
                                OverlayOptions option = (OverlayOptions) (new MarkerOptions())
                                        .position(it.location)
                                        .icon(BitmapDescriptorFactory.fromBitmap(getGrayLocationIcon()))
                                        .flat(true)
                                        .alpha(1.0F)
                                        .animateType(MarkerOptions.MarkerAnimateType.jump)
                                        .visible(true);
                                options.add(option);
                            }

                            binding.mapView.getMap().addOverlays(options);
                        }
                    }
                }
            }

            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
                // A missing result or location is ignored; a found point is handled like a map
                // tap.
                if (result != null) {
                    LatLng location = result.getLocation();
                    if (location != null) {
                        onMapLocationSelected(location);
                    }
                }
            }
        });

        // The label is set for IME_ACTION_SEARCH, the action onSearchEditorAction reacts to.
        this.binding.searchText.setImeActionLabel("搜索", EditorInfo.IME_ACTION_SEARCH);
        this.binding.searchText.setOnEditorActionListener(
                (v, actionId, keyEvent) -> onSearchEditorAction(LocationPickerFragment.this, v, actionId, keyEvent)
        );

        // Arguments are applied only while selectedLocation is null; once it is set, a later
        // onViewCreated on this instance skips this block.
        if (selectedLocation == null) {
            Bundle arguments = this.requireArguments();
            // An opening location becomes both the search centre and the chosen place, so a POI at
            // exactly that point starts checked.
            LatLng locationView = arguments.getParcelable("latLng");
            arguments = this.requireArguments();
            String addressText = arguments.getString("address", "");
            if (locationView != null) {
                selectedLocation = locationView;
                markerLocation = locationView;
                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(this.getMyLocationIcon());
                Intrinsics.checkNotNullExpressionValue(descriptor, "fromBitmap(myLocationIcon)");
                this.addMarker(locationView, descriptor, true);
                Intrinsics.checkNotNullExpressionValue(addressText, "address");
                // An empty address, the default, only shows the marker; otherwise the text fills
                // the search box and a nearby search runs with the same 2000 m, 20-result settings
                // as a typed search.
                if (addressText.length() > 0) {
                    binding.searchText.setText(addressText);
                    poiSearch.searchNearby((new PoiNearbySearchOption()).keyword(addressText).location(locationView).radius(2000).sortType(PoiSortType.distance_from_near_to_far).pageNum(0).pageCapacity(20));
                }
            } else {
                // With no opening location the device position is used, once GPS and permissions
                // allow it.
                boolean permitted = this.ensureLocationPermission();
                if (permitted) {
                    this.startLocating();
                }
            }
        }

    }

    @Override
    public void onPrimaryAction() {
        super.onPrimaryAction();
        // Returns the first row whose location equals markerLocation as the "location" extra with
        // RESULT_OK and finishes the activity. If no row matches, e.g. when nothing was picked, a
        // toast asks for a choice and the picker stays open.
        PoiInfo item = null;
        Iterator iterator = getPoiAdapter().getItems().iterator();
        while (iterator.hasNext()) {
            PoiInfo poiInfo = (PoiInfo) iterator.next();
            if (isSameLocation(poiInfo.location, markerLocation)) {
                item = poiInfo;
                break;
            }
        }
        if (item != null) {
            Intent intent = new Intent();
            intent.putExtra("location", item);
            requireActivity().setResult(Activity.RESULT_OK, intent);
            requireActivity().finish();
        } else {
            DialogUtils.showToast(requireContext(), "请先选择条目地址");
        }
    }

    /**
     * Package-level accessors let MapLocationListener and PoiViewHolder read and change this
     * fragment's private state.
     */
    public static final ShowcaseDetailBinding getBinding(LocationPickerFragment fragment) {
        return fragment.binding;
    }

    public static final LocationClient getLocationClient(LocationPickerFragment fragment) {
        return fragment.getLocationClient();
    }

    public static final MapLocationListener getLocationListener(LocationPickerFragment fragment) {
        return fragment.getLocationListener();
    }

    public static final GeoCoder getGeoCoder(LocationPickerFragment fragment) {
        return fragment.geoCoder;
    }

    public static final PoiAdapter getPoiAdapter(LocationPickerFragment fragment) {
        return fragment.getPoiAdapter();
    }

    public static final boolean isSameLocation(LocationPickerFragment fragment, LatLng location, LatLng other) {
        return fragment.isSameLocation(location, other);
    }

    public static final LatLng getSelectedLocation(LocationPickerFragment fragment) {
        return fragment.selectedLocation;
    }

    public static final LatLng getMarkerLocation(LocationPickerFragment fragment) {
        return fragment.markerLocation;
    }

    public static final Bitmap getGrayLocationIcon(LocationPickerFragment fragment) {
        return fragment.getGrayLocationIcon();
    }

    public static final Bitmap getMyLocationIcon(LocationPickerFragment fragment) {
        return fragment.getMyLocationIcon();
    }

    /**
     * moveCamera is passed on as addMarker's onlyOp flag.
     */
    public static final void showMarker(LocationPickerFragment fragment, LatLng latLng, BitmapDescriptor icon, boolean moveCamera) {
        fragment.addMarker(latLng, icon, moveCamera);
    }

    public static final void setCity(LocationPickerFragment fragment, String city) {
        fragment.city = city;
    }

    /**
     * Entry point for location fixes: each fix is handled like a map tap.
     */
    public static final void reverseGeocodeAt(LocationPickerFragment fragment, LatLng latLng) {
        fragment.onMapLocationSelected(latLng);
    }

    /**
     * Used by row clicks to change the chosen place; nothing is redrawn here, so callers rebind
     * the rows themselves.
     */
    public static final void setMarkerLocation(LocationPickerFragment fragment, LatLng latLng) {
        fragment.markerLocation = latLng;
    }

}
