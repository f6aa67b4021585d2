/*
 * Presenter for a bill with two item lists: it registers itself with the master and goods-list
 * views, turns item changes into removal or deletion tracking, and after a save either prints the
 * bill or exits.
 */
package app.bill;

import com.fensatra.t1fxzyb.activity.BillActivity;

import app.util.AppUtils;

import java.util.List;

import app.order.BillSubmitter;

import kotlin.jvm.internal.Intrinsics;

public final class BillItemsPresenter extends BillPaymentPresenter {
    public BillItemsPresenter(BillActivity billActivity, BillData billData, BillActionListener2 billMaster, BillDetailView goodsList) {
        super(billActivity, billData, billMaster, goodsList);
        Intrinsics.checkNotNullParameter(billActivity, "activity");
        Intrinsics.checkNotNullParameter(billData, "billData");
        Intrinsics.checkNotNullParameter(billMaster, "masterView");
        Intrinsics.checkNotNullParameter(goodsList, "goodsList");
        billMaster.setPresenterView(this);
        goodsList.setPresenterView(this);
    }

    @Override
    public void onSaveResult(boolean z) {
        // With merged goods, the submit flag is set only for a BILL_SUBMIT save and the bill is
        // then printed; otherwise the screen exits after saving.
        if (isMergeGoods()) {
            BillData billData = getBillData();
            billData.setSubmit(getSubmitter().getSubmitType() == BillSubmitter.SubmitType.BILL_SUBMIT);
            printBill(z, true);
            return;
        }
        exitAfterSave();
    }

    public void updateGoods(int i2, BillItem billItem) {
        Intrinsics.checkNotNullParameter(billItem, "g");
        // A positive list ID is negated (42 becomes -42) and the item is queued in the delete
        // list; any other item has its indexID negated and is removed from the chosen list.
        if (billItem.getListID() > 0) {
            billItem.setListID(-billItem.getListID());
            getBillData().getDeleteList().add(billItem);
        } else {
            billItem.put("indexID", Integer.valueOf(-AppUtils.toInt(billItem.get("indexID"))));
            getItems(i2).remove(billItem);
        }
        bindSubItems(billItem, i2);
    }

    @Override
    public void onItemChanged(int i2, Object obj) {
        updateGoods(i2, (BillItem) obj);
    }

    @Override
    public List<BillItem> getItems(int i2) {
        // Index 0 selects list 1; every other index, negative ones included, selects list 2.
        return i2 == 0 ? getBillData().getList1() : getBillData().getList2();
    }

    @Override
    public List<BillItem> getItemList(int i2) {
        return getItems(i2);
    }
}
