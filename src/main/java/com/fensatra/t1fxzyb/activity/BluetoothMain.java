/*
 * Lets the user pick a printer and either print the current document or store a default printer
 * address, then returns to the caller. A radio group switches among three fragments, and the
 * fragment shown reports a chosen address to onPrint. The "default_print_set" extra decides which
 * of the two modes onPrint runs. In print mode a Printer is built from the address and the radio
 * index, and its result stream drives onPrintSuccess or onPrintError. The checked tab is saved to
 * preferences in onPause and restored in onCreate, and the cached bundle is read at creation and
 * cleared on destroy.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fensatra.lite.R;

import kotlin.Pair;

import app.report.BluetoothDeviceFragment;
import app.report.PrinterListFragment;
import app.report.RemotePrintFragment;

import printing.Printer;
import printing.PrinterFactory;
import printing.SalesSummaryPrinter;

import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印机设置
 */
public class BluetoothMain extends BaseActivity {
    /**
     * Fragments in radio-button order: 0 Bluetooth devices, 1 printer list, 2 remote printing.
     * showFragment and the saved "printType" both rely on this order.
     */
    private List fragments;
    /**
     * Address stored under "default_print". An empty string means no default is set.
     */
    private String defaultPrint;
    private boolean defaultPrintSet;
    private Bundle extras;

    /**
     * Every exit reports result code 6 with an "Ok" flag: true after printing or saving a default,
     * false on back press.
     */
    private void finishWithResult(boolean success) {
        Intent intent = new Intent();
        setResult(6, intent);
        intent.putExtra("Ok", success);
        finish();
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_bluetooth_main);
    }

    /**
     * Turns the checked id into its position among the group's children, so the position lines up
     * with the fragments list.
     */
    private void onRadioChecked(RadioGroup group, int checkedId) {
        View radioButton = findViewById(checkedId);
        int index = group.indexOfChild(radioButton);
        showFragment(index);
    }

    /**
     * The pair's first value says whether printing succeeded and its second is the message toasted
     * in both cases. The screen closes only on success, while the loading dialog is dismissed
     * either way.
     */
    private void onPrintSuccess(Pair printResult) {
        DialogUtils.showToast(this, (String) printResult.getSecond());
        if ((Boolean) printResult.getFirst()) {
            finishWithResult(true);
        }
        postDismissLoading();
    }

    private void onPrintError(Throwable error) {
        DialogUtils.showToast(this, "打印失败" + (error != null ? error.getMessage() : ""));
        postDismissLoading();
    }

    private void onPrint(String address) {
        // In default-setting mode nothing is printed. Choosing the address that is already the
        // default clears it, and any other address replaces it. Both paths finish with a true
        // result.
        if (defaultPrintSet) {
            if (defaultPrint.equals(address)) {
                defaultPrint = "";
                saveDefaultPrint(defaultPrint, true);
            } else {
                DialogUtils.showToast(this, "默认打印机已设置");
                saveDefaultPrint(address, true);
            }
        } else {
            RadioGroup group = findViewById(R.id.radios);
            int checkedId = group.getCheckedRadioButtonId();
            Printer printer;
            // In report mode with a non-empty address, the sales summary printer is used and is
            // told whether the address starts with "{". Otherwise the factory picks the printer
            // type from the checked radio index.
            if (extras.getBoolean("report", false) && !address.isEmpty()) {
                printer = new SalesSummaryPrinter(address, address.startsWith("{"));
            } else {
                printer = PrinterFactory.createPrinterWithAddress(this,
                        group.indexOfChild(findViewById(checkedId)), address,
                        6, extras.getString("modelKey", ""));
            }
            showLoading(false);
            if (printer != null) {
                printer.observe(this, extras).subscribe(getLifecycle(),
                        result -> onPrintSuccess((Pair) result), this::onPrintError);
            }
        }
    }

    private void saveDefaultPrint(String defaultPrint, boolean finish) {
        PrefsHelper.put(this, "default_print", defaultPrint);
        if (finish) {
            finishWithResult(true);
        }
    }

    /**
     * An index outside the list leaves the transaction empty, so the current fragment stays. For
     * example, a saved index of 1 shows the printer list.
     */
    private void showFragment(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (index == i) {
                transaction.replace(R.id.fragment_container, (Fragment) fragments.get(i));
                break;
            }
        }
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "默认打印机设置";
        // A bundle cached in BillUtils takes priority over the intent extras. onDestroy clears it,
        // so a later launch falls back to the intent.
        extras = BillUtils.cachedBundle != null ? BillUtils.cachedBundle : getIntent().getExtras();
        actionIconRes = R.drawable.ic_baseline_settings_24;
        defaultPrint = (String) PrefsHelper.get(this, "default_print", "");
        defaultPrintSet = extras.getBoolean("default_print_set", false);
        actionVisible = true;
        fragments = new ArrayList<>();
        BluetoothDeviceFragment bluetoothFragment = new BluetoothDeviceFragment();
        RemotePrintFragment netPrintFragment = new RemotePrintFragment();
        RadioGroup radioGroup = findViewById(R.id.radios);
        radioGroup.setOnCheckedChangeListener(this::onRadioChecked);
        // Only the Bluetooth and printer-list fragments are given onPrint as their listener.
        bluetoothFragment.setListener(this::onPrint);
        PrinterListFragment otherFragment = new PrinterListFragment();
        otherFragment.setListener(this::onPrint);

        fragments.add(bluetoothFragment);
        fragments.add(otherFragment);
        fragments.add(netPrintFragment);
        // Restores the tab saved by onPause. The cast of getChildAt below needs this index to be a
        // valid child of the group.
        int checkedIndex = (int) PrefsHelper.get(this, "printType", 0);
        showFragment(checkedIndex);
        ((RadioButton) radioGroup.getChildAt(checkedIndex)).setChecked(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BillUtils.cachedBundle = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        RadioGroup radioGroup = findViewById(R.id.radios);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            if (radioButton.isChecked()) {
                PrefsHelper.put(this, "printType", i);
            }
        }
    }

    @Override
    protected void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();

        // Opens printer settings, forwarding the order type (default 1), its name and the model
        // key from the extras.
        Intent intent = new Intent(this, BlueToothPrinterSet.class);
        intent.putExtra("ordertypeid", extras.getInt("ordertypeid", 1));
        intent.putExtra("ordertypename", extras.getString("ordertypename"));
        intent.putExtra("modelKey", extras.getString("modelKey", ""));

        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false);
    }
}
