package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fensatra.t1fxzyb.activity.BaseActivity;

import app.bill.BillItem;
import app.callback.GoodsCallback;
import app.network.PriceSourceFactory;
import data.DataCallback;
import data.DataLoader;
import flow.FlowWarp;
import kotlinx.coroutines.flow.Flow;

/**
 * Looks goods up by a scanned or typed code for a bill of one type and turns each row into a
 * BillItem with the quantity {@link #getAmount() amount}. The query and its positional parameters
 * are the caller's (the first entry is the Call number, e.g. 80 by serial number or 195 by
 * barcode). Goods under batch management go through {@link GoodsCallback#selectBatch} before the
 * list is handed to {@link GoodsCallback#onGoodsLoaded}.
 */
public class GoodsLoader implements DataCallback {
    private final BaseActivity activity;
    private final int orderTypeId;
    private final DataLoader dataLoader;
    private double amount = 1.0;
    private GoodsCallback callback;

    public GoodsLoader(BaseActivity activity, int orderTypeId) {
        this.activity = activity;
        this.orderTypeId = orderTypeId;
        this.dataLoader = PriceSourceFactory.create(activity, 0);
    }

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * The quantity every found goods row starts with.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void loadGoods(List params, boolean showAnimation, GoodsCallback callback) {
        this.callback = callback;
        dataLoader.sendBatch(this, params, showAnimation);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> rows, String[] keywords, boolean isEmpty) {
        activity.tryDismissLoading();
        if (isEmpty || rows == null) {
            callback.onGoodsLoaded(new ArrayList<>());
            return;
        }
        List<Flow> flows = new ArrayList<>();
        for (Map<String, String> row : rows) {
            BillItem item = new BillItem(new java.util.HashMap<>(row));
            item.set数量(amount);
            // each flow gives the BillItems of one row: a batch goods' chosen batches, else the row itself
            flows.add(item.get批号及保质期管理() ? callback.selectBatch(item) : FlowWarp.just(java.util.Collections.singletonList(item)));
        }
        FlowWarp.concat((List) flows).toList().subscribe(activity.getLifecycle(),
                items -> {
                    List<BillItem> goods = new ArrayList<>();
                    for (Object rowItems : (List<?>) items) goods.addAll((List<BillItem>) rowItems);
                    callback.onGoodsLoaded(goods);
                },
                error -> DialogUtils.showError(activity, (Throwable) error));
    }

    @Override
    public void onError(String message, Exception exception) {
        activity.tryDismissLoading();
        DialogUtils.showToast(activity, message);
        callback.onGoodsLoaded(new ArrayList<>());
    }
}
