package app.callback;

import java.util.List;

import app.bill.BillItem;
import flow.FlowWarp;

/**
 * Receives the goods a GoodsLoader found for a scanned or typed code.
 */
public interface GoodsCallback {

    /**
     * The goods found, one BillItem per row (batch goods as the batches chosen for them); an
     * empty list when nothing matched.
     */
    void onGoodsLoaded(List<BillItem> items);

    /**
     * Called for each goods row under batch management: the flow gives the BillItems of the
     * chosen batches in its place.
     */
    FlowWarp selectBatch(BillItem item);
}
