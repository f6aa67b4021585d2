/*
 * Settings page that binds four switches to stored flags and sends every other row to a settings
 * activity, a share page, an update check or a logout prompt. initViews runs from onViewCreated:
 * it finds the switches, gets the preference store, hides rows the current mode does not offer,
 * and then loads the switch states. onClick handles each row through one chain of id checks.
 * setUserVisibleHint reloads the switches when the page becomes visible again.
 */
package app.report;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.AboutMe;
import com.fensatra.t1fxzyb.activity.ActivityOfflineManage;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BluetoothMain;
import com.fensatra.t1fxzyb.activity.ConnectSet;
import com.fensatra.t1fxzyb.activity.DefultOrderSet;
import com.fensatra.t1fxzyb.activity.Feedback;
import com.fensatra.t1fxzyb.activity.Login;
import com.fensatra.t1fxzyb.activity.PreferencesActivity;
import com.fensatra.t1fxzyb.activity.TrafficStatistics;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.DialogUtils;
import app.util.ModeFlags;
import app.util.PrefsHelper;

public class SettingsFragment extends ActionFragment implements View.OnClickListener {

    /**
     * The demo switch is read from the activity-level preferences and written through
     * PrefsHelper.putBoolean, unlike the other three switches, which use sp.
     */
    private SwitchCompat demoseclet;
    private SwitchCompat stockseclet;
    private SwitchCompat availableseclet;
    private SwitchCompat editSeclet;
    /**
     * Store for the stock, available and picture switches; it is assigned in initViews, so
     * loadSwitchStates and the save methods need initViews to have run first.
     */
    private SharedPreferences sp;

    private void initViews(View root) {

        availableseclet= root.findViewById(R.id.available_btn);
        stockseclet = root.findViewById(R.id.stock_btn);
        demoseclet = root.findViewById(R.id.showDemo);
        Button search = root.findViewById(R.id.search_button);
        editSeclet = root.findViewById(R.id.showImg);
        search.setOnClickListener(this);
        sp = PrefsHelper.getPrefs(requireContext());
        SharedPreferences pre = PrefsHelper.getActivityPrefs(getActivity());
        // Demo is on by default when no value has been saved.
        demoseclet.setChecked(pre.getBoolean("demo", true));
        // Attached after the first setChecked, so loading the stored value does not write it back.
        demoseclet.setOnCheckedChangeListener(this::saveDemoMode);
        root.findViewById(R.id.connectset).setOnClickListener(this);
        root.findViewById(R.id.floodset).setOnClickListener(this);
        root.findViewById(R.id.stock_btn).setOnClickListener(this);
        root.findViewById(R.id.aboutuplus).setOnClickListener(this);
        root.findViewById(R.id.feedback).setOnClickListener(this);
        root.findViewById(R.id.order_defult).setOnClickListener(this);
        root.findViewById(R.id.offine).setOnClickListener(this);
        root.findViewById(R.id.default_print_set).setOnClickListener(this);
        root.findViewById(R.id.scanset).setOnClickListener(this);
        root.findViewById(R.id.shareSoft).setOnClickListener(this);
        root.findViewById(R.id.showImg).setOnClickListener(this);
        root.findViewById(R.id.qcset).setOnClickListener(this);
        root.findViewById(R.id.update).setOnClickListener(this);
        
        // The inspection settings row is hidden in the other mode, and the offline row is shown
        // only in mode two.
        if (ModeFlags.isModeOther()
        ) {
            root.findViewById(R.id.qcset).setVisibility(View.GONE);
        }
        if (!ModeFlags.isModeTwo()) {
            root.findViewById(R.id.offine).setVisibility(View.GONE);
        }
        loadSwitchStates();
    }

    private void saveDemoMode(CompoundButton v1, boolean isChecked) {
        PrefsHelper.putBoolean(requireContext(), "demo", isChecked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_frag_set, container, false);
    }

    /**
     * Runs only when the logout prompt is confirmed: it clears BillLoader's cache, opens the login
     * screen and finishes the host activity so that back does not return to it.
     */
    private void onLogoutConfirmed(DialogInterface d, int which) {
        BillLoader.clearCache();
        startActivity(new Intent(getActivity(), Login.class));
        getActivity().finish();
    }

    /**
     * Each save writes one key with apply(), which updates memory at once and writes to disk
     * asynchronously.
     */
    private void saveShowStock(CompoundButton v, boolean isChecked) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("showstock", isChecked);
        edit.apply();
    }

    private void saveShowAvailable(CompoundButton v, boolean isChecked) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("isshowvail",isChecked);
        edit.apply();
    }

    private void savePicMode(CompoundButton v, boolean isChecked) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("goodspicmode",isChecked);
        edit.apply();
    }

    /**
     * Defaults when nothing is stored: stock shown, available hidden, picture mode on. On the
     * first call the states are set before the listeners exist; on later calls from
     * setUserVisibleHint the listeners are already attached and may write the same value back.
     */
    private void loadSwitchStates() {
        stockseclet.setChecked(sp.getBoolean("showstock", true));
        stockseclet.setOnCheckedChangeListener(this::saveShowStock);
        availableseclet.setChecked(sp.getBoolean("isshowvail", false));
        availableseclet.setOnCheckedChangeListener(this::saveShowAvailable);
        editSeclet.setChecked(sp.getBoolean("goodspicmode", true));
        editSeclet.setOnCheckedChangeListener(this::savePicMode);
    }

    /**
     * One Intent is filled by whichever branch matches; clicks on the stock and picture switch
     * rows match no branch, so only their change listeners act on them.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        String title;
        int id = v.getId();
        // Inspection settings and camera scan settings open the same PreferencesActivity, told
        // apart by the title and the scan extra, false here and true below.
        if (id == R.id.qcset) {
            intent.setClass(v.getContext(), PreferencesActivity.class);
            title = "验货设置";
            intent.putExtra("title", title);
            intent.putExtra("scan", false);
            startActivity(intent);
        } else if (id == R.id.shareSoft) {
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse("http://share.example/s/app");
            intent.setData(content_url);
            startActivity(Intent.createChooser(intent, "选择浏览器"));
        } else if (id == R.id.connectset) {
            intent.setClass(v.getContext(), ConnectSet.class);
            startActivity(intent);
        } else if (id == R.id.floodset) {
            intent.setClass(v.getContext(), TrafficStatistics.class);
            startActivity(intent);
        } else if (id == R.id.default_print_set) {
            intent.setClass(v.getContext(), BluetoothMain.class);
            intent.putExtra("default_print_set", true);
            startActivity(intent);
        } else if (id == R.id.offine) {
            intent.setClass(v.getContext(), ActivityOfflineManage.class);
            startActivity(intent);
        } else if (id == R.id.demo) {
            // Sets the demo switch to the opposite of its stored value; the switch's change
            // listener then saves the new value.
            boolean hasDemo = PrefsHelper.getActivityPrefs(requireContext()).getBoolean("demo", true);
            demoseclet.setChecked(!hasDemo);
        } else if (id == R.id.scanset) {
            intent.setClass(v.getContext(), PreferencesActivity.class);
            title = "摄像头扫描设置";
            intent.putExtra("title", title);
            intent.putExtra("scan", true);
            startActivity(intent);
        } else if (id == R.id.order_defult) {
            intent.setClass(v.getContext(), DefultOrderSet.class);
            startActivity(intent);
        } else if (id == R.id.update) {
            // Passes the installed versionName to the update dialog; if the package is not found,
            // the stack trace is printed and no dialog is shown.
            try {
                PackageInfo mInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(),
                    0);
                String versionNum=mInfo.versionName;
                AppUtils.showVersionUpdateDialog((BaseActivity) requireActivity(),versionNum, false);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.search_button) {
            // The search_button id is the logout row: it asks for confirmation and logs out only
            // through onLogoutConfirmed.
            DialogUtils.showMessageDialog(getActivity(), getString(R.string.logout_confirm), this::onLogoutConfirmed);
        } else if (id == R.id.aboutuplus) {
            intent.setClass(v.getContext(), AboutMe.class);
            startActivity(intent);
        } else if (id == R.id.feedback) {
            intent.setClass(v.getContext(), Feedback.class);
            startActivity(intent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Reloads the switches only when the page becomes visible while already resumed, so the stored
     * values show each time it is shown again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            loadSwitchStates();
        }
    }

}
