/*
 * Lets the user set the phone server address and port and, outside mode two, a platform address
 * and port, then checks them through AddressService before saving. onCreate fills the fields from
 * shared preferences and loads the saved address history into a dropdown list. onClick dispatches
 * every button on the screen. Saving builds "host:port" strings, runs them through a Flow bound to
 * the lifecycle, and on success clears stored login fields, records the address in the history and
 * restarts Login with reset. A separate path requests a new token for the stored server URL and
 * also restarts Login.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import adapter.BaseListAdapter;

import com.fensatra.lite.R;

import entry.BaseResponse;
import entry.Token;

import flow.FlowWarp;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ModeFlags;
import app.util.PrefsHelper;

import kotlinx.coroutines.flow.Flow;

import org.json.JSONArray;
import org.json.JSONException;

public class ConnectSet extends BaseActivity implements View.OnClickListener {

    private EditText addressEdit;
    private EditText platformAddressEdit;
    private EditText platformPortEdit;
    private EditText portEdit;
    private ListView addressListView;
    private LinearLayout dropLayout;
    private BaseListAdapter addressAdapter;
    /**
     * Holds the parsed "neturladdlist" JSON from onCreate, or an empty array when the stored
     * string is empty or is not a JSON array.
     */
    private JSONArray savedAddresses;
    /**
     * Created on the first showDropdown call and reused afterwards.
     */
    private PopupWindow dropPopup;

    /**
     * The phone parameter receives the text the user typed as the new token. A non-empty key is
     * stored with that text as "telnumber" and as the UID, and Login is restarted with the server
     * URL. Otherwise the outcome is left to token.requireSuccess().
     */
    private void onTokenReceived(String phone, String serverUrl, Token token) {
        if (!BillUtils.nullToEmpty(token.getKey()).isEmpty()) {
            DialogUtils.showToast(this, "授权码更换成功");
            PrefsHelper.putValue(this, "sessionKey", token.getKey());
            PrefsHelper.putValue(this, "telnumber", phone);
            BaseApplication.setUID(phone);
            Intent intent = new Intent(this, Login.class);
            intent.putExtra("neturladd", serverUrl);
            intent.putExtra("reset", true);
            intent.putExtra("authorized", false);
            startActivity(intent);
            finish();
        } else {
            token.requireSuccess();
        }
    }

    private void onTokenError(Throwable throwable) {
        DialogUtils.showError(this, throwable);
    }

    /**
     * A cancelled dialog returns silently. Empty text with no cancel shows a toast. Only non-empty
     * text reaches presenter.getToken, and its subscription is tied to this activity's lifecycle.
     */
    private void requestToken(String serverUrl, String newToken, boolean cancelled) {
        if (cancelled || newToken.isEmpty()) {
            if (!cancelled) {
                DialogUtils.showToast(this, "授权码不能为空");
            }
            return;
        }
        presenter.getToken(newToken, "a").subscribe(
                ConnectSet.this.getLifecycle(),
                token -> ConnectSet.this.onTokenReceived(newToken, serverUrl, token),
                throwable -> ConnectSet.this.onTokenError(throwable)
        );
    }

    /**
     * With no phone address entered, only the target host is sent. Otherwise the phone address and
     * the target are sent together.
     */
    private Flow<BaseResponse> buildConnectFlow(String originalAddress, String targetHost) {
        if (TextUtils.isEmpty(addressEdit.getText())) {
            return AddressService.INSTANCE.fetchByAddress(this, targetHost);
        }
        return AddressService.INSTANCE.fetchByNameAndAddress(this, originalAddress, targetHost);
    }

    /**
     * Only stops the loading animation; no message is shown from here.
     */
    private void onConnectError(Throwable throwable) {
        dismissAnimation();
    }

    /**
     * Runs after the server accepted the address. It blanks the stored account fields and turns
     * off the remember and offline flags, so Login starts fresh.
     */
    private void onSaveSuccess(String originalAddress, BaseResponse response) {
        SharedPreferences.Editor editor = PrefsHelper.getPrefs(ConnectSet.this.getApplicationContext()).edit();
        editor.putString("Ztname", "");
        editor.putString("ZtNumber", "");
        editor.putString("Ztcode", "");
        editor.putString("username", "");
        editor.putBoolean("remamber", false);
        editor.putBoolean("offlinemode", false);

        // An entered phone address is added to the history with distinct mode on for this one add,
        // so a repeat is not listed twice. The list is then persisted through its own editor.
        // Without a phone address, the stored "neturladd" is cleared instead.
        if (!TextUtils.isEmpty(addressEdit.getText())) {
            if (addressAdapter != null) {
                addressAdapter.setDistinct(true);
                addressAdapter.addItem(originalAddress);
                addressAdapter.setDistinct(false);
                ConnectSet.this.saveAddressList();
            }
        } else {
            editor.putString("neturladd", "");
        }

        ModeFlags.INSTANCE.setFlag(16);
        editor.apply();
        ConnectSet.this.dismissAnimation();
        DialogUtils.showToast(ConnectSet.this, "已成功设置服务器地址");
        // The cache is cleared before Login opens, so no bills from the previous server remain.
        BillLoader.clearCache();

        Intent intent = new Intent(ConnectSet.this, Login.class);
        intent.putExtra("reset", true);
        ConnectSet.this.startActivity(intent);
        ConnectSet.this.finish();
    }

    /**
     * The popup width is copied from dropLayout on first use, and -2 is WRAP_CONTENT for the
     * height. Being non-focusable keeps keyboard input in the edit fields, and an outside touch
     * dismisses it.
     */
    private void showDropdown() {
        if (dropPopup == null) {
            dropPopup = new PopupWindow(addressListView, dropLayout.getWidth(), -2, true);
            dropPopup.setFocusable(false);
            dropPopup.setOutsideTouchable(true);
        }
        dropPopup.update();
        dropPopup.showAsDropDown(dropLayout);
    }

    /**
     * Overwrites the whole stored history with the adapter's current items as one JSON array.
     */
    private void saveAddressList() {
        SharedPreferences.Editor editor = PrefsHelper.getPrefs(this).edit();
        editor.putString("neturladdlist", new JSONArray(addressAdapter.getItems()).toString());
        editor.apply();
    }

    private void fillAddress(String addressValue) {
        if (BillUtils.isEmptyValue(addressValue)) {
            return;
        }
        String[] parts = addressValue.split(":");
        addressEdit.setText(parts[0]);
        if (parts.length > 1) {
            portEdit.setText(parts[1]);
        } else {
            portEdit.setText("32021");
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.edit) {
            String serverUrl = (String) PrefsHelper.getValue(this, "neturladd", "");
            if (!serverUrl.isEmpty()) {
                DialogUtils.showTextInput(this, "请录入新授权码", 1, true,
                        (text, cancelled) -> requestToken(serverUrl, text, cancelled));
            }
        } else if (viewId == R.id.saveadd) {
            // Only the upper bound of 65535 is checked here. The platform port is checked only
            // outside mode two, because only then is its field shown.
            if (AppUtils.toInt(portEdit.getText().toString()) > 65535
                    || (!ModeFlags.isModeTwo() && AppUtils.toInt(platformPortEdit.getText().toString()) > 65535)) {
                DialogUtils.showToast(this, "端口号超出范围1000-65535！");
                return;
            }
            if (ModeFlags.isModeTwo() && TextUtils.isEmpty(addressEdit.getText())) {
                DialogUtils.showToast(this, "请录入手机服务器地址！");
                return;
            }
            if (!ModeFlags.isModeTwo() && TextUtils.isEmpty(platformAddressEdit.getText())) {
                DialogUtils.showToast(this, "请录入分销平台地址！");
                return;
            }
            showAnimation();

            // An empty port falls back to 32021, so "srv" with no port becomes "srv:32021".
            String originalAddress = BillUtils.concatObjects(
                    addressEdit.getText().toString(),
                    ":",
                    TextUtils.isEmpty(portEdit.getText().toString()) ? "32021" : portEdit.getText().toString()
            );
            // The platform host falls back to the phone address when its field is missing (mode
            // two) or empty.
            String platformHost = (platformAddressEdit == null
                    || platformAddressEdit.getText().toString().isEmpty())
                    ? addressEdit.getText().toString()
                    : platformAddressEdit.getText().toString();
            // In mode two platformPortEdit is null, so the port becomes 0. For example, address
            // "srv" yields target "srv:0".
            String targetHost = platformHost + ":"
                    + AppUtils.toInt(platformPortEdit == null ? (Object) Integer.valueOf(0) : platformPortEdit.getText().toString());

            // Success and failure are both delivered only while the lifecycle allows, and each
            // handler stops the animation started above.
            FlowWarp.just(targetHost)
                    .concatMap(target -> ConnectSet.this.buildConnectFlow(originalAddress, target))
                    .subscribe(
                            ConnectSet.this.getLifecycle(),
                            response -> ConnectSet.this.onSaveSuccess(originalAddress, response),
                            throwable -> ConnectSet.this.onConnectError(throwable)
                    );
        } else if (viewId == R.id.droplist) {
            showDropdown();
        } else if (viewId == R.id.appList) {
            // Opens the R.string.appList URL through a browser chooser.
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(getString(R.string.appList)));
            Intent chooser = Intent.createChooser(intent, "选择浏览器");
            if (chooser != null) {
                startActivity(chooser);
            }
        } else if (viewId == R.id.update) {
            // The version check runs only once a server URL is stored, and it passes the installed
            // versionName.
            if (!((String) PrefsHelper.getValue(this, "neturladd", "")).isEmpty()) {
                try {
                    PackageManager packageManager = getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                    AppUtils.showVersionUpdateDialog(this, packageInfo.versionName, false);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleClickable = false;
        actionVisible = false;
        filterVisible = false;
        titleText = "服务器设置";

        addressEdit = (EditText) findViewById(R.id.address);
        addressEdit.setHint("请录入手机服务器地址");
        portEdit = (EditText) findViewById(R.id.portnum);
        dropLayout = (LinearLayout) findViewById(R.id.droplist);

        SharedPreferences prefs = PrefsHelper.getPrefs(this);
        // Prefills host and port from the last saved server address.
        fillAddress(prefs.getString("neturladd", ""));
        String savedAddressJson = prefs.getString("neturladdlist", "");

        addressAdapter = new BaseListAdapter(this) {
            // Removes the row, persists the shortened list, and redraws the popup when the list
            // becomes empty.
            private void removeAddress(int position, View v) {
                removeItem(position);
                saveAddressList();
                if (getCount() == 0) {
                    showDropdown();
                }
            }

            private void onAddressClick(int position, View view) {
                selectAddress(position);
            }

            @Override
            public void bindViewHolder(BaseListAdapter.ViewHolder holder, int position) {
                TextView addressTextView = (TextView) holder.findView(R.id.address);
                ImageView deleteButton = (ImageView) holder.findView(R.id.delbtn);
                LinearLayout layout = (LinearLayout) holder.findView(R.id.layout);
                addressTextView.setText((CharSequence) getItem(position));
                layout.setOnClickListener(v -> onAddressClick(position, v));
                deleteButton.setOnClickListener(v -> removeAddress(position, v));
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.serversadditem;
            }
        };
        if (!TextUtils.isEmpty(savedAddressJson)) {
            try {
                savedAddresses = new JSONArray(savedAddressJson);
                if (savedAddresses.length() > 0) {
                    for (int i = 0; i < savedAddresses.length(); i++) {
                        addressAdapter.addItem(savedAddresses.getString(i));
                    }
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        if (savedAddresses == null) {
            savedAddresses = new JSONArray();
        }
        addressListView = new ListView(this);
        addressListView.setAdapter(addressAdapter);
        dropLayout.setOnClickListener(this);
        findViewById(R.id.saveadd).setOnClickListener(this);
        addressListView.setBackgroundResource(R.drawable.bg_system_color);

        TextView tipsTextView = (TextView) findViewById(R.id.appList);
        tipsTextView.setVisibility(View.VISIBLE);
        tipsTextView.setOnClickListener(this);

        findViewById(R.id.update).setOnClickListener(this);
        // Mode two shows the token section; any other mode shows the platform address section
        // instead.
        if (ModeFlags.isModeTwo()) {
            findViewById(R.id.grandLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.platform_set).setVisibility(View.VISIBLE);
            platformAddressEdit = (EditText) findViewById(R.id.server_address);
            platformPortEdit = (EditText) findViewById(R.id.server_port);

            String platformAddress = (String) PrefsHelper.getValue(this, "serverAddress", "");
            // A stored "host:port" fills both platform fields only when it has a port part. When
            // nothing is stored, the port defaults to 6990.
            if (!platformAddress.isEmpty()) {
                String[] parts = platformAddress.split(":");
                if (parts.length > 1) {
                    platformPortEdit.setText(parts[1]);
                    platformAddressEdit.setText(parts[0]);
                }
            } else {
                platformPortEdit.setText(String.valueOf(6990));
            }

            // The app-list link is hidden when the demo account is visible.
            if (ModeFlags.isDemoAccountVisible()) {
                findViewById(R.id.appList).setVisibility(View.GONE);
            }
        }

        ((TextView) findViewById(R.id.grandNo)).setText(String.format("授权码:%s", PrefsHelper.getValue(this, "telnumber", "")));
        findViewById(R.id.edit).setOnClickListener(this);
    }

    @Override
    public void showErrorMessage(String message) {
        dismissAnimation();
        DialogUtils.showToast(this, "连接服务器失败，请检查你的服务器和网络设置");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.connectset);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Copies the chosen history entry into the host and port fields and closes the dropdown.
     */
    public void selectAddress(int position) {
        String addressValue = (String) addressAdapter.getItem(position);
        fillAddress(addressValue);
        if (dropPopup.isShowing()) {
            dropPopup.dismiss();
        }
    }
}
