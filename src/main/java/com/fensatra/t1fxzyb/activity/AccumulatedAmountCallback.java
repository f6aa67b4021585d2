/*
 * Receives the accumulated receivable/payable query that OrdersDetail issues before a print or
 * share, and completes that step. A server result writes two net balances into the activity's
 * extras bundle and then runs the deferred action. A client-side result or an error only shows a
 * toast, so the action is skipped.
 */
package com.fensatra.t1fxzyb.activity;

import app.util.AppUtils;
import app.util.DialogUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import data.DataCallback;

class AccumulatedAmountCallback implements DataCallback {
    final OrdersDetail orderDetail;
    final Runnable callback;

    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] table, boolean fromClient) {
        if (!fromClient) {
            // Reads the first row only; the two values are one difference with opposite signs,
            // e.g. 应收余额 500 and 应付余额 200 give 累计应收 300 and 累计应付 -300.
            Map<String, String> amount = data.get(0);
            orderDetail.getBundle().putString("累计应收",
                    AppUtils.formatAmount(AppUtils.toBigDecimal(amount.get("应收余额"))
                            .subtract(AppUtils.toBigDecimal(amount.get("应付余额")))));
            orderDetail.getBundle().putString("累计应付",
                    AppUtils.formatAmount(AppUtils.toBigDecimal(amount.get("应付余额"))
                            .subtract(AppUtils.toBigDecimal(amount.get("应收余额")))));
            // Runs only after both values are in the bundle, so the print or share sees them.
            callback.run();
        } else {
            DialogUtils.showToast(orderDetail, "获取累计应收付信息失败!");
        }
    }

    @Override
    public void onError(String error, Exception e) {
        // I/O failures get the fixed message; any other failure shows the given error text.
        if (e instanceof IOException) {
            DialogUtils.showToast(orderDetail, "获取累计应收付信息失败!");
        } else {
            DialogUtils.showToast(orderDetail, error);
        }
    }

    AccumulatedAmountCallback(OrdersDetail orderDetail, Runnable callback) {
        this.orderDetail = orderDetail;
        this.callback = callback;
    }
}
