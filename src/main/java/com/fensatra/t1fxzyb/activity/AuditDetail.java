package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;

import app.util.BillUtils;

import java.util.Map;

/**
 * Bill detail opened from the audit centre (CommonAuditList) and from the order warnings
 * (PurchaseList). Both pass the list row's columns as string extras under their own names, listed
 * in "keyword", with "ordertypeid" and "iswaring" (true from the warnings). The bill itself is
 * shown by OrdersDetail, which reads the same row extras; a bill deleted there answers RESULT_OK,
 * and the audit list then reloads.
 */
public class AuditDetail extends OrdersDetail {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The extras are completed before OrdersDetail reads them in its onCreate.
        if (extras != null) {
            int orderTypeId = extras.getInt("ordertypeid");
            if (!extras.containsKey("title")) {
                intent.putExtra("title", BillUtils.concatObjects(orderTypeName(orderTypeId), "单据详情"));
            }
            // A bill reached from a warning is only viewed; the audit centre may change it.
            if (!extras.containsKey("complete")) {
                intent.putExtra("complete", extras.getBoolean("iswaring", false));
            }
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * The bill type's name for an id of BillUtils.getBillTypes(), or "" for an unknown id.
     */
    private static String orderTypeName(int orderTypeId) {
        for (Map.Entry entry : (Iterable<Map.Entry>) BillUtils.getBillTypes().entrySet()) {
            if (entry.getValue() instanceof Integer && (Integer) entry.getValue() == orderTypeId) {
                return (String) entry.getKey();
            }
        }
        return "";
    }
}
