/*
 * Lets the user pick serial numbers for a product and returns the picked ones to the caller. Each
 * list item is a map holding the serial under "序列号" and a "picked" flag stored as the string
 * "true" or "false". The first items come from the "serialNum" and "pickedSerial" intent extras.
 * Further pages come from request code 110, but only when the "isPick" extra is set. Serials can
 * also be added through SerialNumberFragment or the scanner, and all of them pass through
 * addSerial's duplicate check. The action button joins the picked serials with commas, returns
 * them with result code 110 and finishes the activity.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import adapter.BaseListAdapter;

import app.binding.ListContainBinding;
import app.history.HistoryItem;
import app.network.PriceSourceFactory;
import app.report.ScanSettingsFragment;
import app.report.SerialNumberFragment;
import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;

import com.fensatra.lite.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SerialNumChoose extends SearchMenuActivity {
    /**
     * pageNo starts at 1 and moves forward once for each page the server returns.
     */
    private int stockId = 0, ssId = 0, prodId = 0, pageNo = 1,serId = 0;
    /**
     * Read from the scale cache. A value of 0 turns off the length check in setFocusedEditText.
     */
    private int serialLength = 0;
    private int prodOrder = 0,orderTypeId = 0;
    private BaseListAdapter adapter;

    /**
     * A new serial is added already picked. If it is already in the list, the user sees a toast
     * and the existing entry is marked picked again. If it is absent and canAdd is false, nothing
     * happens.
     */
    private void addSerial(String serial, boolean canAdd) {
        Map<String, String> map = new HashMap<>(2);
        map.put("序列号", serial);
        map.put("picked", "true");

        int index = adapter.indexOfItem(map);
        if (index < 0 && canAdd)
            adapter.addItem(map);
        else if (index >= 0) {
            DialogUtils.showToast(this, "序列号存在重复");
            ((Map) (adapter.getItem(index))).put("picked", "true");
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null list means nothing was returned. Since v is the add button, onClick opens a fresh
     * SerialNumberFragment.
     */
    private void onSerialsPicked(View v, List<String> list) {
        if (list == null) {
            onClick(v);
            return;
        }

        for (String item : list) {
            addSerial(item, true);
        }
    }

    /**
     * Scanned text goes through the same length check as typed text. In single-scan mode scanning
     * restarts, and the method returns true only when single-scan is off.
     */
    private boolean handleScannedItem(HistoryItem item) {
        setFocusedEditText(item.getText());
        if (scanSettings.getSingleScan())
            scanSettings.startScanning();
        return !scanSettings.getSingleScan();
    }

    private void onScanAddClick(View v) {
        if (!scanSettings.isAdded())// 再次点击出现重复添加错误
            scanSettings.show(getSupportFragmentManager(), "capture");
    }

    private void requestSerials() {
        // Requests are sent only when "isPick" was set. The page size is fixed at 20, and the
        // parameter order is positional.
        if (pullLoadEnabled) {
            presenter.fetch(this, 110, stockId, ssId, prodId, 20, pageNo, BaseApplication.getUserID(), prodOrder, orderTypeId, serId);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        switch (id) {
            case R.id.actionbtn:
                SerialNumberFragment fragment = SerialNumberFragment.create(orderTypeId);
                fragment.setErrorHandler(this::showErrorToast);
                fragment.setResultListener(item -> onSerialsPicked(v, item));
                fragment.show(getSupportFragmentManager(), "serial");
                break;

            case R.id.button:
                // Select all sets every item's flag to "true".
                for (Object item : adapter.getItems()) {
                    ((Map) item).put("picked", "true");
                }
                adapter.notifyDataSetChanged();
                break;

            case R.id.delbtn:
                // Invert reads each flag as a boolean and writes the opposite back as a string.
                for (Object item : adapter.getItems()) {
                    ((Map) item).put("picked", Boolean.toString(!AppUtils.toBoolean(((Map) item).get("picked"))));
                }
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pullRefreshEnabled = searchPartVisible = false;
        // "isPick" controls whether server paging happens at all, and "forbidden" hides the action
        // and the bottom bar.
        pullLoadEnabled = this.getIntent().getBooleanExtra("isPick", false);
        actionVisible = !this.getIntent().getBooleanExtra("forbidden", false);

        actionIconRes = R.drawable.ic_baseline_check_32_white;
        stockId = this.getIntent().getIntExtra("stockID", 0);
        prodId = this.getIntent().getIntExtra("prod_ID", 0);
        // Negative ids are clamped to 0, so -5 becomes 0. prodOrder is clamped the same way below.
        ssId = Math.max(this.getIntent().getIntExtra("ss_ID", 0), 0);
        prodOrder = this.getIntent().getIntExtra("Prod_Order", 0);
        // This defaults to 1. The same value picks the SerialNumberFragment mode and completes the
        // serial-length cache key.
        orderTypeId = this.getIntent().getIntExtra("ordertypeid", 1);
        prodOrder = Math.max(prodOrder, 0);
        serId = this.getIntent().getIntExtra("Ser_ID", 0);

        titleText = "序列号选择";

        if (this.getIntent().getBooleanExtra("force", false)) {
            // The "force" extra swaps the presenter for the one made by PriceSourceFactory.create
            // with 3.
            presenter = PriceSourceFactory.create(this, 3);
        }
        // The key is the setting name followed by orderTypeId, so an orderTypeId of 1 appends "1".
        serialLength = AppUtils.toInt(BillLoader.getScaleCache().get("序列号长度（0表示不限定长度）" + orderTypeId));
    }

    @Override
    protected void setFocusedEditText(String text) {
        // Length is checked before trimming. For example, with a limit of 10, "ABC" is rejected
        // with a toast and never reaches addSerial.
        if (serialLength > 0) {
            if (text.length() != serialLength) {
                DialogUtils.showToast(this, String.format(Locale.CHINA, "系统设置限定序列号必须为%s位", serialLength));
                return;
            }
        }
        // Without "canAdd", scanned or typed serials can only re-mark entries that are already
        // listed.
        boolean canAdd = this.getIntent().getBooleanExtra("canAdd", false);
        addSerial(text.trim(), canAdd);
    }

    @Override
    protected void onActionViewClicked() {
        StringBuilder result = new StringBuilder();
        // Picked serials are joined with commas and the trailing comma is dropped. Items A
        // (picked), B (not picked) and C (picked) give "A,C", and no picks gives an empty string.
        for (Object item : adapter.getItems()) {
            if (AppUtils.toBoolean(((Map) item).get("picked"))) {
                result.append((String) ((Map) item).get("序列号"));
                result.append(',');
            }
        }
        Intent intent = new Intent();
        if (result.length() > 0) {
            result.deleteCharAt(result.length() - 1);
        }
        intent.putExtra("result", result.toString());
        setResult(110, intent);
        finish();
    }

    @Override
    protected void onListItemClick(int position) {
        super.onListItemClick(position);
        // Toggles the tapped item's flag. A null item is ignored.
        Map map = (Map)adapter.getItem(position);
        if (map != null) {
            map.put("picked", String.valueOf(!AppUtils.toBoolean(map.get("picked"))));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();

        // A header click fetches the next page, using the pageNo left by the last load.
        requestSerials();
    }

    /**
     * One fragment instance is reused, so the isAdded guard in onScanAddClick can see that it is
     * already showing.
     */
    private final ScanSettingsFragment scanSettings = new ScanSettingsFragment();

    @Override
    protected void initViews() {
        // Clicks on the text and on the checkbox both go through onListItemClick, so they toggle
        // the same flag.
        adapter = new BaseListAdapter(this) {
            private void onTextClick(int pos, View view) {
                SerialNumChoose.this.onListItemClick(pos);
            }

            private void onCheckClick(int pos, View view) {
                SerialNumChoose.this.onListItemClick(pos);
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.adapter_multi_choose;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int pos) {
                Map<String, String> map = (Map<String, String>) getItem(pos);
                if (map == null) return;

                TextView textView = (TextView) holder.findView(R.id.text);
                textView.setText(map.get("序列号"));

                CheckBox checkView = (CheckBox) holder.findView(R.id.checked);
                // When the action is hidden, the checkbox is hidden and no click listeners are
                // attached, so the list is read-only.
                if (actionVisible) {
                    checkView.setChecked(AppUtils.toBoolean(map.get("picked")));
                    checkView.setEnabled(actionVisible);
                    textView.setOnClickListener(v -> onTextClick(pos, v));
                    checkView.setOnClickListener(v -> onCheckClick(pos, v));
                } else {
                    checkView.setVisibility(View.GONE);
                }
            }
        };
        listView.setDivider(new ColorDrawable(0x88cccccc));
        // The divider height is density pixels, which is one dp. At a density of 3.0 it is 3px.
        listView.setDividerHeight((int) getResources().getDisplayMetrics().density);
        listView.setAdapter(adapter);
        adapter.setKeyField("序列号");

        String ssnStr = this.getIntent().getStringExtra("serialNum");
        // pickedSerial defaults to serialNum, so when it is absent every listed serial starts
        // picked.
        String pickStr = this.getIntent().getExtras().getString("pickedSerial", ssnStr);

        String[] serialNumToPick = new String[0];
        if (!BillUtils.isEmptyValue(ssnStr)) {
            serialNumToPick = ssnStr.split(",");
            // compare whole serials, not substrings of the joined list
            List<String> pickedList = Arrays.asList(pickStr.split(","));

            Map<String, String> map;
            // Every serial from serialNum is listed, and it starts picked only if it appears in
            // the picked list.
            for (String item : serialNumToPick) {
                map = new HashMap<>(4);
                map.put("序列号", item);
                map.put("picked", String.valueOf(pickedList.contains(item)));

                adapter.addItem(map);
            }
        }

        // Picked serials missing from serialNum are appended as picked. For example, serialNum
        // "A,B" with pickedSerial "B,C" gives A unpicked, B picked and C added as picked.
        if (!BillUtils.isEmptyValue(pickStr)) {
            String[] pickedSerial = pickStr.split(",");
            List toPickSerial = Arrays.asList(serialNumToPick);

            Map<String, String> map;
            for (String item : pickedSerial) {
                if (!toPickSerial.contains(item)) {
                    map = new HashMap<>(4);
                    map.put("序列号", item);
                    map.put("picked", "true");

                    adapter.addItem(map);
                }
            }
        }

        if (actionVisible) {
            View layout = View.inflate(this, R.layout.bottomlayout, null);
            TextView actionBtn = layout.findViewById(R.id.actionbtn),
                    selectAllBtn = layout.findViewById(R.id.button), invertBtn = layout.findViewById(R.id.delbtn);

            actionBtn.setOnClickListener(this);
            actionBtn.setText("新增");

            selectAllBtn.setOnClickListener(this);
            selectAllBtn.setVisibility(View.VISIBLE);
            selectAllBtn.setText("全选");

            invertBtn.setOnClickListener(this);
            invertBtn.setVisibility(View.VISIBLE);
            invertBtn.setText("反选");

            ListContainBinding viewBinding = ListContainBinding.bind(binding.getRoot().findViewById(R.id.listContainer));
            // The bottom bar is inserted at index 0 of the list container, ahead of the list.
            viewBinding.container.addView(layout, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            boolean canAdd = this.getIntent().getBooleanExtra("canAdd", false);
            // Without "canAdd", the add button stays hidden and the scanner is never wired up.
            if (!canAdd)
                actionBtn.setVisibility(View.GONE);
            else {
                scanSettings.setResultListener(this::handleScannedItem);
                Button scanAdd = layout.findViewById(R.id.scanAdd);
                scanAdd.setVisibility(View.VISIBLE);
                scanAdd.setOnClickListener(this::onScanAddClick);
            }
        } else
            setTitleText("序列号列表");

        // Requests the first page once the initial items are in place.
        requestSerials();
    }

    @Override
    public void onDataLoaded(List list, String[] keys, boolean fromSave) {
        super.onDataLoaded(list, keys, fromSave);
        if (!fromSave) {
            // Rows already in the list are skipped. pageNo still advances even if every row was a
            // duplicate.
            for (Map item : (List<Map>) list) {
                if (adapter.indexOfItem(item) >= 0) {
                    continue;
                }
                adapter.addItem(item);
            }
            pageNo++;
        }
    }

    /**
     * Only the message is shown, and the exception is not used.
     */
    private void showErrorToast(String msg, Exception e) {
        DialogUtils.showToast(SerialNumChoose.this, msg);
    }
}
