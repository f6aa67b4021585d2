/*
 * Lets the user collect photos grouped by photo type, pick a counterparty, add a remark and get a
 * device location, then saves one record per photo type that has photos and uploads each of its
 * photos against the bill id the server returns. loadLabels queries the photo types and builds the
 * picker fragment with one section per type. Each section is pre-filled from paths kept in
 * preferences under the type's label plus value. saveDraft writes those paths, the counterparty
 * and the remark back, and submitAll chains the per-type submissions. A LocationClient listener
 * stores the latest fix in currentLocation, and submission refuses to start without it.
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
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.fensatra.lite.R;

import entry.BaseResponse;
import entry.SqlDataResponse;

import flow.FlowConsume;
import flow.FlowConsumers;
import flow.FlowWarp;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.PrefsHelper;

import app.network.ApiQueryParams;
import app.network.FileRequestBody;

import app.order.LabelValuePair;

import app.report.ChartBuilder;
import app.report.PhotoPickerFragment;
import app.report.ThumbBatch;

import data.DataCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.flow.Flow;

public class TakePicActivity extends BaseActivity implements View.OnClickListener {

    private TextView customerText;

    private TextView locationText;

    private PhotoPickerFragment photoFragment;

    /**
     * One LabelValuePair per photo type, in the same order as the picker fragment's sections, so
     * index i addresses both. Created empty in loadLabels and filled only when the query returns.
     */
    private List labelPairs;

    private EditText remarkEdit;

    /**
     * Selected counterparty id. 0 means none is chosen, which blocks submission in
     * onActionViewClicked and skips saving the counterparty in saveDraft.
     */
    private int companyId = 0;

    private LocationClient locationClient;

    /**
     * Latest fix from locationReceiver. It stays null until the first callback, and submitAll will
     * not run while it or its address parts are null.
     */
    private BDLocation currentLocation;

    private ImageView relocationView;

    /**
     * Turns one photo type's files into uploads joined with FlowWarp.concat. The bill id comes
     * from row 0 of the save response under "单据ID", and files get a 1-based index, so three photos
     * go up as indexes 1, 2 and 3 under the same bill id and type.
     */
    private FlowWarp buildUploadFlow(List records, List files, int typeId) {
        List uploadFlowList = new ArrayList();
        int billId = AppUtils.toInt(((Map) records.get(0)).get("单据ID"));
        int index = 1;
        for (File file : (List<File>) files) {
            ApiQueryParams uploadParams = new ApiQueryParams(
                    0,
                    billId,
                    typeId,
                    index
            );
            uploadFlowList.add(presenter.upload(
                    BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                    uploadParams.serialize(false),
                    new FileRequestBody(file)
            ));
            index++;
        }
        return FlowWarp.concat(uploadFlowList);
    }

    /**
     * Sums the file counts of every section, and submitAll stops before any request when the total
     * is 0. photoFragment must already exist, which onActionViewClicked checks first.
     */
    private int countPhotos() {
        int total = 0;
        for (int i = 0; i < labelPairs.size(); i++) {
            total += photoFragment.getFilesFrom(i).size();
        }
        return total;
    }

    /**
     * The callback builds one picker section per returned row and restores that section's saved
     * paths. It then installs the fragment into R.id.parent_ll, and only after that restores the
     * counterparty and remark.
     */
    private void loadLabels() {
        labelPairs = new ArrayList();
        presenter.queryLabels(new DataCallback() {
            @Override
            public void onDataLoaded(List data, String[] columns, boolean hasMore) {
                postDismissLoading();
                int count = data.size();
                ChartBuilder builder = new ChartBuilder(TakePicActivity.this, 10);
                for (int i = 0; i < count; i++) {
                    String value = (String) ((Map) data.get(i)).get("照片类型ID");
                    String label = BillUtils.nullToEmpty(((Map) data.get(i)).get("照片类型"));
                    LabelValuePair pair = new LabelValuePair(value, label);
                    ThumbBatch thumbs = builder.addSection(label, false);
                    labelPairs.add(pair);
                    // The draft key is getLabel() followed by getValue(), e.g. "A" and "3" give
                    // "A3". saveDraft and onSubmitSuccess build the same key.
                    String key = ((LabelValuePair) labelPairs.get(i)).getLabel() + ((LabelValuePair) labelPairs.get(i)).getValue();
                    // Restore photo paths saved as a comma separated draft
                    String saved = (String) PrefsHelper.read(TakePicActivity.this.getApplicationContext(), key, "");
                    if (!saved.isEmpty()) {
                        // saveDraft writes each path followed by a comma, and String.split drops
                        // the trailing empty piece, so "a.jpg,b.jpg," restores two files.
                        for (String path : saved.split(",")) {
                            thumbs.addThumb(new File(path));
                        }
                    }
                    thumbs.build();
                }
                photoFragment = builder.create();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.parent_ll, photoFragment)
                        .commit();
                restoreDraft();
            }

            @Override
            public void onError(String message, Exception ex) {
                // Loading is dismissed on failure too, and no fragment is created, so
                // photoFragment stays null and submission and saving are no-ops.
                postDismissLoading();
                DialogUtils.showToast(TakePicActivity.this, message);
            }
        }, 167, 1000, 1, BaseApplication.getUserID());
    }

    /**
     * Returns true only when GPS is enabled and fine-location permission is already granted, and
     * in that case it starts a fresh location session. With GPS off, a dialog either opens system
     * location settings or closes the screen. With permission missing, it asks for it: before
     * STARTED (as from onCreate) through requestPermissionsWithRationale with startLocation as the
     * grant action, otherwise through permissionLauncher if one exists.
     */
    private boolean checkLocationReady() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A null LocationManager skips the GPS check and falls through to the permission check.
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            DialogUtils.showConfirmDialogOptional(
                    this,
                    "请打开GPS",
                    TakePicActivity.this::onOpenGpsSettings,
                    TakePicActivity.this::onGpsCancel,
                    false
            );
            return false;
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                requestPermissionsWithRationale(false,
                        () -> startLocation(),
                        Manifest.permission.ACCESS_FINE_LOCATION);
            } else if (permissionLauncher != null) {
                permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            }
            return false;
        }
        startLocation();
        return true;
    }

    /**
     * Unregisters and stops any earlier client so only one session reports to locationReceiver. It
     * then configures high-accuracy bd09ll fixes with address and location description every 3000
     * ms and starts the client. Exceptions are printed and swallowed, leaving currentLocation
     * unchanged.
     */
    private void startLocation() {
        try {
            if (locationClient != null) {
                locationClient.unRegisterLocationListener(locationReceiver);
                locationClient.stop();
            }
            locationClient = new LocationClient(getApplicationContext());
            locationClient.registerLocationListener(locationReceiver);
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setCoorType("bd09ll");
            option.setScanSpan(3000);
            // The address and description are required, because the receiver and submitAll read
            // getAddress().address and getLocationDescribe().
            option.setIsNeedAddress(true);
            option.setIsNeedLocationDescribe(true);
            option.setNeedDeviceDirect(false);
            option.setLocationNotify(false);
            option.setIgnoreKillProcess(true);
            option.setIsNeedLocationDescribe(true);
            option.setIsNeedLocationPoiList(true);
            option.SetIgnoreCacheException(false);
            option.setOpenGnss(true);
            option.setIsNeedAltitude(false);
            locationClient.setLocOption(option);
            Log.e("baidu version", locationClient.getVersion());
            locationClient.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int countPhotosAt(int typeIndex) {
        return photoFragment.getFilesFrom(typeIndex).size();
    }

    /**
     * onClick reacts only to choose_tv and relocation_iv. Clicks on the other registered views
     * reach it but do nothing there.
     */
    private void bindViews() {
        TextView choiceText = (TextView) findViewById(R.id.choose_tv);
        choiceText.setOnClickListener(this);
        relocationView = (ImageView) findViewById(R.id.relocation_iv);
        relocationView.setOnClickListener(this);
        remarkEdit = (EditText) findViewById(R.id.remark_et);
        remarkEdit.setOnClickListener(this);
        findViewById(R.id.adress_tv).setOnClickListener(this);
        locationText = (TextView) findViewById(R.id.loaction_tv);
        locationText.setOnClickListener(this);
        customerText = (TextView) findViewById(R.id.customer_tv);
        customerText.setOnClickListener(this);
    }

    private void initData() {
        loadLabels();
    }

    private void onOpenGpsSettings(DialogInterface dialog, int which) {
        // Request code 0 is ignored by onResultReceived, which handles only 1001.
        startActivityWithResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
    }

    /**
     * Declining to turn on GPS closes the screen, since submission needs a location.
     */
    private void onGpsCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void onSubmitError(Throwable throwable) {
        DialogUtils.showError(this, throwable);
        postDismissLoading();
    }

    private void onSubmitSuccess() {
        // Clears saved paths only for types that had photos. Types without photos keep whatever
        // draft string they had.
        for (int i = 0; i < labelPairs.size(); i++) {
            if (countPhotosAt(i) != 0) {
                String key = ((LabelValuePair) labelPairs.get(i)).getLabel() + ((LabelValuePair) labelPairs.get(i)).getValue();
                PrefsHelper.write(getApplicationContext(), key, "");
            }
        }
        DialogUtils.showToast(this, "提交并上传图片成功");
        postDismissLoading();
        finish();
    }

    /**
     * Reads row 0 of the save response. A "Re" other than "1" throws IllegalStateException
     * carrying the "结果" text, and otherwise the uploads for that type are chained.
     */
    private Flow checkResponse(List photos, int labelId, SqlDataResponse response) {
        if (!"1".equals((String) ((Map) response.toMapList().get(0)).get("Re"))) {
            throw new IllegalStateException((String) ((Map) response.toMapList().get(0)).get("结果"));
        }
        return buildUploadFlow(response.toMapList(), photos, labelId);
    }

    /**
     * Builds the save request for one type. It carries the address plus description and
     * "longitude,latitude", e.g. 116.4 and 39.9 give "116.4,39.9", along with the photo count and
     * remark. concatMap makes that type's uploads start only after the save response arrives.
     * currentLocation must be non-null, which submitAll checks.
     */
    private FlowWarp submitItem(int typeIndex) {
        List photos = photoFragment.getFilesFrom(typeIndex);
        int labelId = AppUtils.toInt(((LabelValuePair) labelPairs.get(typeIndex)).getLabel());
        int count = countPhotosAt(typeIndex);
        String remark = remarkEdit.getText().toString().trim();
        ApiQueryParams params = new ApiQueryParams(
                0,
                companyId,
                BaseApplication.getID(),
                BillUtils.dateTimeFormat.format(new Date()),
                currentLocation.getAddress().address + currentLocation.getLocationDescribe(),
                "" + currentLocation.getLongitude() + "," + currentLocation.getLatitude(),
                count,
                AppUtils.getUserId(getApplicationContext()),
                remark,
                BaseApplication.getUserID(),
                ((LabelValuePair) labelPairs.get(typeIndex)).getLabel()
        );
        return presenter.query(
                        BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                        166,
                        params
                )
                .concatMap(response -> checkResponse(photos, labelId, (SqlDataResponse) response));
    }

    /**
     * Guards first: at least one photo overall, and a location with an address and description. It
     * then clears the saved counterparty and remark keys, shows loading and chains the per-type
     * flows. Each response goes through requireSuccess, errors go to onSubmitError and completion
     * goes to onSubmitSuccess, with the subscription bound to the activity lifecycle.
     */
    private void submitAll() {
        if (countPhotos() == 0) {
            DialogUtils.showToast(this, "请拍摄照片");
            return;
        }
        if (currentLocation == null || currentLocation.getAddress().address == null || currentLocation.getLocationDescribe() == null) {
            DialogUtils.showToast(this, "请先定位位置信息");
            return;
        }
        PrefsHelper.write(getApplicationContext(), "CustomerName", "");
        PrefsHelper.write(getApplicationContext(), "CustomerCompannyId", 0);
        PrefsHelper.write(getApplicationContext(), "takePhotoRemark", "");
        showLoading(false);
        List submitFlows = new ArrayList();
        // Runs from the last type to the first and skips empty ones. With photos in types 0 and 2,
        // type 2 is submitted first.
        for (int i = labelPairs.size() - 1; i >= 0 ; --i) {
            if (countPhotosAt(i) != 0) {
                submitFlows.add(submitItem(i));
            }
        }
        FlowWarp.concat(submitFlows)
                .map(response -> ((BaseResponse) response).requireSuccess())
                .subscribe(
                        getLifecycle(),
                        FlowConsumers.getEmptyConsume(),
                        (FlowConsume<Throwable>) this::onSubmitError,
                        this::onSubmitSuccess
                );
    }

    /**
     * Does nothing before the fragment exists. The counterparty is stored only when chosen, while
     * every type's path string is rewritten, and types without photos are written as "".
     */
    private void saveDraft() {
        if (photoFragment == null) {
            return;
        }
        if (companyId > 0) {
            PrefsHelper.write(
                    getApplicationContext(),
                    "CustomerName",
                    customerText.getText().toString()
            );
            PrefsHelper.write(getApplicationContext(), "CustomerCompannyId", companyId);
        }
        PrefsHelper.write(
                getApplicationContext(),
                "takePhotoRemark",
                remarkEdit.getText().toString().trim()
        );
        for (int i = 0; i < labelPairs.size(); i++) {
            StringBuilder builder = new StringBuilder();
            for (File photo : (List<File>) photoFragment.getFilesFrom(i)) {
                builder.append(photo.getAbsolutePath());
                builder.append(",");
            }
            String key = ((LabelValuePair) labelPairs.get(i)).getLabel() + ((LabelValuePair) labelPairs.get(i)).getValue();
            PrefsHelper.write(getApplicationContext(), key, builder.toString());
        }
    }

    /**
     * The defaults "" and 0 apply when nothing was saved. The Integer cast relies on saveDraft and
     * submitAll storing the id as an int.
     */
    private void restoreDraft() {
        String customer = (String) PrefsHelper.read(getApplicationContext(), "CustomerName", "");
        customerText.setText(customer);
        companyId = (Integer) PrefsHelper.read(getApplicationContext(), "CustomerCompannyId", 0);
        String remark = (String) PrefsHelper.read(getApplicationContext(), "takePhotoRemark", "");
        remarkEdit.setText(remark);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onClick(View view) {
        // choose_tv opens the counterparty picker with request code 1001. Extras with the same key
        // overwrite, so "custtype" arrives as 0.
        int id = view.getId();
        if (id == R.id.choose_tv) {
            Intent intent = new Intent(TakePicActivity.this, CustomerManage.class);
            intent.putExtra("choice", true);
            intent.putExtra("title", "往来单位列表");
            intent.putExtra("custtype", 3);
            intent.putExtra("includestop", 0);
            intent.putExtra("custtype", 0);
            startActivityWithResult(intent, 1001);
        } else if (id == R.id.relocation_iv) {
            // When ready, checkLocationReady has already started a fresh client, and restart is
            // then called on it while the icon spins.
            if (checkLocationReady()) {
                relocationView.animate()
                        .rotation(view.getRotation() + 1440.0f)
                        .setDuration(800L)
                        .setStartDelay(20L)
                        .start();
                if (locationClient != null) {
                    locationClient.restart();
                }
            }
        }
    }

    /**
     * Stores every non-null fix. Only a fix that carries an address line updates the text, shows
     * the toast and stops the client, so fixes without one keep the client scanning.
     */
    public class LocationReceiver extends BDAbstractLocationListener {
        @Override
        public void onLocDiagnosticMessage(int i, int i1, String s) {
            super.onLocDiagnosticMessage(i, i1, s);
            Log.e("message ", "i is " + i + " i1 is " + i1 + " s is " + s);
        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                return;
            }
            currentLocation = location;
            if (currentLocation.getAddress().address != null) {
                locationText.setText(String.format(
                        "%s%s",
                        currentLocation.getAddress().address,
                        currentLocation.getLocationDescribe()
                ));
                DialogUtils.showToast(TakePicActivity.this, "已成功获取位置信息");
                locationClient.stop();
            }
        }
    }

    /**
     * The single listener instance that startLocation and onDestroy register and unregister. The
     * same object is needed to unregister it.
     */
    public LocationReceiver locationReceiver = new LocationReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionVisible = true;
        filterVisible = true;
        actionIconRes = R.drawable.ic_baseline_done_24;
        setFilterIcon(R.drawable.ic_baseline_save_24);
        // Views are bound before initData, because the label callback and restoreDraft write to
        // customerText and remarkEdit.
        bindViews();
        initData();
        checkLocationReady();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running session so no fix arrives after destruction.
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationReceiver);
            locationClient.stop();
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_take_pic);
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();
        saveDraft();
        DialogUtils.showToast(this, "保存成功");
        finish();
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);
        // Only a result code of 1 with extras is accepted, and only request 1001 sets the
        // counterparty.
        if (resultCode != 1 || data == null) {
            return;
        }
        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }
        if (requestCode == 1001) {
            int id = AppUtils.toInt(extras.getString("往来单位ID"));
            String name = extras.getString("名称");
            customerText.setText(name);
            companyId = id;
        }
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        if (companyId == 0) {
            DialogUtils.showToast(this, "请选择往来单位");
            return;
        }
        if (photoFragment == null) {
            return;
        }
        submitAll();
    }
}
