/*
 * Shows one record's receivable and payable summary as six amounts, each with its caption.
 * onCreate reads the record id from the "ID" extra, starts a BillLoader permission load for
 * "ordergoods" and fetches the record with request code 11. The column names arrive through
 * onSearchKeys and the row through onDataLoaded, so labels must be set before the data comes in.
 * Amounts appear as "***" unless the permission callback has already granted amount viewing.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;

import java.util.List;
import java.util.Map;

public class Salesreceive extends BaseActivity {
    private String[] labels;
    private TextView beginPayView,alreadyPayView,payBalanceView,beginReceiveView,
            receivedView,receiveBalanceView,popMmsView,popTelView,textView3,sfView,
            isReceivedView,fdsfsView;
    /**
     * This stays false until onPermissionsLoaded runs. Data that arrives before that callback is
     * shown masked.
     */
    private boolean canViewAmount;

    private void bindViews() {
        beginPayView = findViewById(R.id.beginpay);
        alreadyPayView = findViewById(R.id.alreadypay);
        payBalanceView = findViewById(R.id.paybalance);
        beginReceiveView = findViewById(R.id.beginreceive);
        receivedView = findViewById(R.id.received);
        receiveBalanceView = findViewById(R.id.receivebalance);
        popMmsView = findViewById(R.id.popmms);
        popTelView = findViewById(R.id.poptel);
        textView3 = findViewById(R.id.textView3);
        sfView = findViewById(R.id.sf);
        isReceivedView = findViewById(R.id.isrecevied);
        fdsfsView = findViewById(R.id.fdsfs);
    }

    private void onPermissionsLoaded(BillLoader.PermissionMap permissionMap) {
        // The flag comes from the permission entry keyed "查看金额权限".
        canViewAmount = permissionMap.get("查看金额权限");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleText = "销售应收款";
        // A plain detail screen, with no filter, action or clickable title.
        filterVisible = actionVisible = titleClickable = false;

        bindViews();
        // The record id arrives as a string extra and is converted to an int here.
        int keyId = AppUtils.toInt(getIntent().getStringExtra("ID"));
        BillLoader loader = new BillLoader(this, "ordergoods");
        loader.load(this::onPermissionsLoaded);
        // Request code 11 with the record id and the user id. The result returns through
        // onSearchKeys and then onDataLoaded.
        presenter.fetch(this, 11, keyId, BaseApplication.getUserID());
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.salesreceive);
    }

    @Override
    protected void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        // These column names also serve as the keys into the returned row map.
        labels = keys;
    }

    @Override
    public void onDataLoaded(List list, String[] keys, boolean fromSave) {
        super.onDataLoaded(list, keys, fromSave);
        if (!fromSave) {
            // Only the first row is used, so an empty list throws IndexOutOfBoundsException here.
            Map map = (Map) list.get(0);
            // labels[1] through labels[6] are paired in order with the six amount views. A
            // permitted value such as 1200 is shown formatted and followed by "元". Without
            // permission the view shows "***元".
            beginPayView.setText(BillUtils.concatObjects(canViewAmount ? AppUtils.formatAmount(map.get(labels[1])) : "***", "元"));
            alreadyPayView.setText(BillUtils.concatObjects(canViewAmount ? AppUtils.formatAmount(map.get(labels[2])) : "***", "元"));
            payBalanceView.setText(BillUtils.concatObjects((canViewAmount ? AppUtils.formatAmount(map.get(labels[3])) : "***") + "元"));
            beginReceiveView.setText(BillUtils.concatObjects((canViewAmount ? AppUtils.formatAmount(map.get(labels[4])) : "***") + "元"));
            receivedView.setText(BillUtils.concatObjects((canViewAmount ? AppUtils.formatAmount(map.get(labels[5])) : "***") + "元"));
            receiveBalanceView.setText(BillUtils.concatObjects((canViewAmount ? AppUtils.formatAmount(map.get(labels[6])) : "***") + "元"));
            // Each caption view gets the column name at the same index as its amount, so every
            // amount sits next to its own label.
            popMmsView.setText(labels[1]);
            popTelView.setText(labels[2]);
            textView3.setText(labels[3]);
            sfView.setText(labels[4]);
            isReceivedView.setText(labels[5]);
            fdsfsView.setText(labels[6]);
        }
    }
}
