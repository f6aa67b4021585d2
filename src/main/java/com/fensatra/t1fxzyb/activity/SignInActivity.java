/*
 * Lets the user sign in at a chosen business unit or sign out, tagged with the current map
 * location. On create it requests the sign count (request 168) and the latest sign status (request
 * 169), then checks GPS and location permission before starting the location client. The listener
 * centers the map on the first fix, and the first fix that carries an address is stored in
 * currentLocation, after which updates stop. The radio group chooses sign-in or sign-out, and the
 * enter button sends request 165 through submitSign, filling the in-fields or the out-fields. The
 * unit for sign-in comes back from CustomerManage as result code 1 for request 1001.
 */
package com.fensatra.t1fxzyb.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.fensatra.lite.R;

import data.DataCallback;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.PrefsHelper;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SignInActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 地图相关
     */
    private TextView locationText;
    private ImageView relocateIcon;
    private TextView signNumText;

    /**
     * 百度地图相关
     */
    private BaiduMap baiduMap;
    /**
     * 百度定位相关
     */
    private LocationClient locationClient;
    /**
     * One listener instance is reused across clients so startLocation can unregister it from the
     * previous client.
     */
    public LocationListener locationListener = new LocationListener();
    private MapView mapView = null;
    /**判断是否为第一次定位,第一次定位时移动地图到当前位置*/
    boolean firstLocate = true;
    /**该对象存储最近一次定位到的位置信息*/
    private BDLocation currentLocation = new BDLocation();

    /**
     * 客户选择相关
     */
    private TextView chooseText;
    private TextView customerText;
    private RadioGroup radioGroup;
    /**
     * Selected unit id for sign-in, 0 meaning none chosen; sign-in refuses to run while it is 0.
     */
    private int unitId = 0;
    /**
     * 0 means sign-in and 1 means sign-out, set by the radio group.
     */
    private int signType = 0;
    /**
     * Filled from the status request: status holds the row's "往来单位id" and is sent as the unit on
     * sign-out, while signId 0 means there is no sign-in to close.
     */
    private int status = 0;
    private int signId = 0;

    /**
     * Shows the first result row's "签到次数" followed by "次"; the request sends the server date,
     * business id, 0 and the user id after code 168.
     */
    private void loadSignCount() {
        showLoading(false);
        presenter.request(new DataCallback() {
            @Override
            public void onDataLoaded(List data, String[] labels, boolean isFromCache) {
                postDismissLoading();
                signNumText.setText(String.format("%s次", ((Map) data.get(0)).get("签到次数")));
            }

            @Override
            public void onError(String errorMessage, Exception exception) {
                DialogUtils.showToast(SignInActivity.this, errorMessage);
                postDismissLoading();
            }
        }, 168, BaseApplication.getServerDate(), BaseApplication.getID(), 0, BaseApplication.getUserID());
    }

    private void loadSignStatus() {
        showLoading(false);
        presenter.request(new DataCallback() {
            @Override
            public void onDataLoaded(List data, String[] labels, boolean isFromCache) {
                // An empty result means no sign-in is open, so both values return to 0 and
                // sign-out is refused until a sign-in exists.
                if (data.size() == 0) {
                    status = 0;
                    signId = 0;
                }
                else {
                    status = AppUtils.toInt(((Map) data.get(0)).get("往来单位id"));
                    signId = AppUtils.toInt(((Map) data.get(0)).get("签到ID"));
                }
                postDismissLoading();
            }

            @Override
            public void onError(String errorMessage, Exception exception) {
                DialogUtils.showToast(SignInActivity.this, errorMessage);
                postDismissLoading();
            }
        }, 169, BaseApplication.getID(), BaseApplication.getUserID());
    }

    /**
     * @description 签到
     */
    private void doSignIn() {
        if (unitId == 0) {
            DialogUtils.showToast(this, "请选择往来单位");
            return;
        }
        // A fix counts as usable only when both the address and the location description are
        // present, because both go into the submitted remark.
        if (locationClient == null || currentLocation.getAddress().address == null || currentLocation.getLocationDescribe() == null) {
            DialogUtils.showToast(this, "请先定位位置信息");
            return;
        }
        int businessId = BaseApplication.getID();
        // For sign-in the signId is 0, the flag is 0 and the in-time, remark and position are
        // filled while the out-fields stay empty; the position is "longitude,latitude", e.g. 116.4
        // and 39.9 give "116.4,39.9".
        submitSign("签到成功", 0, unitId, businessId, 0,
                BillUtils.dateTimeFormat.format(new Date()), currentLocation.getAddress().address + currentLocation.getLocationDescribe(),
                currentLocation.getLongitude() + "," + currentLocation.getLatitude(),
                "", "", "", AppUtils.getUserId(getApplicationContext()),  "", businessId);
    }

    /**
     * @description 签退
     */
    private void doSignOut() {
        if (signId == 0) {
            DialogUtils.showToast(this, "没有签到数据,请先签到");
            return;
        }
        if (locationClient == null || currentLocation.getAddress().address == null || currentLocation.getLocationDescribe() == null) {
            DialogUtils.showToast(this, "请先定位位置信息");
            return;
        }
        // Sign-out uses the signId and unit from the status request, flag 1, blank in-fields and
        // filled out-time, out-remark and out-position.
        submitSign("签退成功", signId, status, BaseApplication.getID(), 1,
                "", "", "", BillUtils.dateTimeFormat.format(new Date()),
                currentLocation.getAddress().address + currentLocation.getLocationDescribe(), currentLocation.getLongitude() + "," + currentLocation.getLatitude(),
                AppUtils.getUserId(getApplicationContext()), "", BaseApplication.getID());
    }

    /**
     * @description 开始定位
     */
    private void startLocation() {
        // Any previous client is stopped and detached before a new one is made, so relocating
        // never leaves two clients feeding the same listener.
        baiduMap = mapView.getMap();
        baiduMap.setMyLocationEnabled(true);
        try {
            if (locationClient != null) {
                locationClient.stop();
                locationClient.unRegisterLocationListener(locationListener);
            }
            locationClient = new LocationClient(getApplicationContext());
            locationClient.registerLocationListener(locationListener);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGnss(true);// 打开gps
            // bd09ll coordinates with a 5000 ms scan span; address and description are requested
            // because the listener keeps only fixes with an address and signing needs both.
            option.setCoorType("bd09ll");
            option.setScanSpan(5000);
            option.setIsNeedAddress(true);
            option.setIsNeedLocationDescribe(true);
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            locationClient.setLocOption(option);
            locationClient.start();
        } catch (Exception e) {
            // Setup failures are only printed, so the map then simply gets no location.
            e.printStackTrace();
        }
    }

    private boolean checkLocationReady() {
        // Returns true only when location was started here; when LocationManager is unavailable
        // the GPS check is skipped.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            //gps是否已开启
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // With GPS off the user may open settings or cancel, and cancelling finishes the
                // activity.
                DialogUtils.showConfirmDialogOptional(this, "请打开GPS",
                        this::onOpenGpsSettings,
                        this::onGpsCancel,
                        false);
                return false;
            }
        }
        //需要定位权限
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Before the activity reaches STARTED the rationale helper is used, with startLocation
            // as its callback; afterwards the launcher is used if set, and false is returned
            // either way so the caller skips the relocate animation.
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                requestPermissionsWithRationale(false, this::startLocation, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            else if (permissionLauncher != null)
                permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            return false;
        }
        startLocation();
        return true;
    }

    public class LocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Fixes arriving after the map view is gone are ignored.
            if (location == null || mapView == null) {
                return;
            }
            MyLocationData locationData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(100)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            // Every fix moves the location marker, whether or not it carries an address.
            baiduMap.setMyLocationData(locationData);
            // Only the first fix animates the map, to zoom 18 on that point.
            if (firstLocate) {
                firstLocate = false;
                LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(latlng).zoom(18.0f);
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            }
            // A fix without an address only moves the marker; the first one with an address is
            // kept and shown, and the client is stopped, so no further updates come until
            // relocation or onResume.
            if (location.getAddress().address != null) {
                currentLocation = location;
                //显示位置信息
                locationText.setText(BillUtils.concatObjects(new String[]{currentLocation.getAddress().address, currentLocation.getLocationDescribe()}));
                DialogUtils.showToast(SignInActivity.this, "已成功获取位置信息");
                locationClient.stop();
            }
        }
    }

    /**
     * Must run before the loads in onCreate, because their callbacks write to signNumText.
     */
    private void findViews() {
        //百度地图相关
        mapView = findViewById(R.id.map_view);
        locationText = findViewById(R.id.loaction_tv);
        locationText.setOnClickListener(this);
        ((TextView) findViewById(R.id.choosecus_tv)).setOnClickListener(this);
        customerText = findViewById(R.id.customer_tv);
        customerText.setOnClickListener(this);
        chooseText = findViewById(R.id.choose_tv);
        chooseText.setOnClickListener(this);
        mapView.setOnClickListener(this);
        relocateIcon = findViewById(R.id.relocation_iv);
        relocateIcon.setOnClickListener(this);
        signNumText = findViewById(R.id.signnum_tv);
        TextView enterText = findViewById(R.id.enter_tv);
        signNumText.setOnClickListener(this);
        enterText.setOnClickListener(this);
        radioGroup = findViewById(R.id.rg);
    }

    private void onOpenGpsSettings(DialogInterface dialog, int whichButton) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityWithResult(intent, 0);
    }

    /**
     * Without GPS signing cannot proceed, so cancelling closes both the dialog and the screen.
     */
    private void onGpsCancel(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        finish();
    }

    private void onSignTypeChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.sign_rb) {
            chooseText.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            chooseText.setEnabled(true);
            signType = 0;
        }
        else {
            // Sign-out uses the unit from the status request, so the picker is disabled and any
            // chosen unit and its name are cleared.
            chooseText.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            chooseText.setEnabled(false);
            this.unitId = 0;
            customerText.setText("");
            signType = 1;
        }
    }

    /**
     * Sends code 165 followed by these arguments in this order and then the user id; errorMsg is
     * the text shown on success.
     */
    private void submitSign(String errorMsg, int signId, int unitId, int operatorId, int isSignOut, String currentTime,
                      String remark, String location, String outTime, String outRemark, String outLocation, String userId,
                      String signDeviceInfo, int bussinessId) {
        showLoading(false);
        presenter.request(new DataCallback() {
            @Override
            public void onDataLoaded(List data, String[] labels, boolean isFromCache) {
                postDismissLoading();
                Toast.makeText(SignInActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                // Only sign-in saves the new "签到ID" from the first row, parsed as an int, under
                // the preference "signId"; both kinds then close the screen.
                if (isSignOut == 0) {
                    int savedSignId = Integer.parseInt((String) ((Map) data.get(0)).get("签到ID"));
                    PrefsHelper.saveInt(getApplicationContext(), "signId", savedSignId);
                }
                finish();
            }

            @Override
            public void onError(String errorMessage, Exception exception) {
                Toast.makeText(SignInActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                postDismissLoading();
            }
        }, 165, signId, unitId, operatorId, isSignOut, currentTime, remark, location, outTime,
                outRemark, outLocation, userId, signDeviceInfo, bussinessId, BaseApplication.getUserID());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Opens the unit list in choice mode with request 1001; the pick returns through
        // onResultReceived.
        if (id == R.id.choose_tv) {
            Intent intent = new Intent(this, CustomerManage.class);
            //跳转到往来单位列表，选择条目后返回往来单位名称和ID。
            intent.putExtra("choice", true);
            intent.putExtra("title", "往来单位列表");
            intent.putExtra("custtype", 3);
            intent.putExtra("includestop", 0);
            intent.putExtra("custtype", 0);
            startActivityWithResult(intent, 1001);
        }
        else if (id == R.id.enter_tv) {
            // The enter button sends according to the radio choice.
            if (signType == 0) {
                doSignIn();
            }
            else {
                doSignOut();
            }
        }
        else if (id == R.id.relocation_iv) {
            //点击按钮重定位
            if (checkLocationReady()) {
                // Runs only when location was started; 72 * 20 = 1440 degrees, four full turns
                // over 800 ms after a 20 ms delay, added to the clicked view's current rotation.
                relocateIcon.animate().rotation(view.getRotation() + 72 * 20).setDuration(800).setStartDelay(20).start();
            }
        }
    }

    @Override
    protected void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_sign_in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText("签到");
        actionVisible = false;
        findViews();
        // The count and status requests start before location, so they do not wait for a fix.
        loadSignCount();
        //初始化RadioGroup的监听事件
        setupRadioListener();
        //加载往来单位
        loadSignStatus();
        //检测定位信息
        checkLocationReady();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map is released first, then location updates stop so the listener no longer touches
        // released views.
        mapView.onDestroy();
        if (locationClient != null) {
            locationClient.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop while hidden; onResume restarts them only if no fix with an address has
        // been kept.
        mapView.onPause();
        if (locationClient != null) {
            locationClient.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Updates stopped in onPause start again only while no fix with an address has been kept.
        if (locationClient != null && currentLocation.getAddress().address == null) {
            locationClient.start();
        }
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);
        // Only result code 1 is handled, and a missing intent or extras is ignored.
        switch (resultCode) {
            case 1:
                if (data == null) {
                    return;
                }
                Bundle extras = data.getExtras();
                if (extras == null) {
                    return;
                }
                if (requestCode == 1001) {
                    // The unit id arrives as a string, e.g. "12" becomes unitId 12, and the name
                    // is shown in customerText.
                    int unitId = AppUtils.toInt(extras.getString("往来单位ID"));
                    String unitName = extras.getString("名称");
                    customerText.setText(unitName);
                    this.unitId =  unitId;
                }
                break;
        }
    }

    private void setupRadioListener() {
        // The lambda forwards to onSignTypeChanged so the choice updates signType and the picker
        // state.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onSignTypeChanged(group, checkedId));
    }
}
