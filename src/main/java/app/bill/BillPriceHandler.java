/*
 * Runs a bill screen on top of BillPresenter5 with one goods list as its only detail view, adding
 * member-card, partner and pricing rules. On load it reapplies or clears the member card. It then
 * registers change listeners on the bill's pricerate, partnerid, dayOfBill and orderdate values.
 * Price lookups send a positional parameter list as query 94; the answer is written into the item
 * by fillCostPrice, with remark columns and barcode quantities. Partner changes and row removals
 * clear links to source bills and then call saveOrderIds. Printing may first compute the bill's
 * member points.
 */
package app.bill;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.BillActivity;

import entry.SqlDataResponse;

import flow.FlowConsume;
import flow.FlowWarp;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;

import app.network.ApiQueryParams;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

public final class BillPriceHandler extends BillPresenter5 {
    public BillPriceHandler(BillActivity activity, BillData billData, BillCallback masterView, BillFormBase goodsList) {
        // The goods list is wrapped as the single detail view, and both views get this presenter
        // so their callbacks come back here.
        super(activity, billData, masterView, new BillDetailView[]{goodsList});
        masterView.setPresenterView(this);
        goodsList.setPresenterView(this);
    }

    @Override
    public void onDataLoaded(BillData data, boolean isOnline) {
        super.onDataLoaded(data, isOnline);
        // Runs only when the loaded data is this presenter's own bill and its bundle holds a
        // member card ID above zero; for example, "12" gives 12.
        if (data == this.getBillData() && AppUtils.toInt(this.getBillData().getBundle().getString("会员卡ID")) > 0) {
            // A new bill (no order id yet) that is not in offline mode.
            if (this.getBillData().getOrderid() <= 0 && !this.getBillData().getOffmode()) {
                // A copied bill keeps its member card only when the setting allows it
                if ((this.getBillData().getOrdertypeid() == 4 || this.getBillData().getOrdertypeid() == 1) && this.getBillData().getBundle().containsKey("库房1") && AppUtils.toBoolean(getPermissions().get("单据复制时同时复制会员卡信息"))) {
                    // Only the first card number before a comma is used, so "A01,B02" applies
                    // "A01".
                    applyMemberCard(this.getBillData().getMemcardno().split(",")[0], this.getBillData());
                } else {
                    // Every member and delivery field in the bundle is removed and the card number
                    // emptied before the user is asked to choose a card again.
                    this.clearKeys(new String[]{"会员卡ID", "memcardno", "会员卡", "持卡人", "送货联系人", "deliveryman", "deliveryadd", "会员名称", "余额", "可用积分", "本单积分", "储值卡支付", "累计应收", "会员卡名称", "储值余额", "送货地址"});
                    this.getBillData().setMemcardno("");
                    this.showMemberCardDialog();
                }
            } else {
                // Saved or offline bills keep their card, again using only the first number.
                applyMemberCard(this.getBillData().getMemcardno().split(",")[0], this.getBillData());
            }
        } else if (data.getMemcardno().length() > 0) {
            this.applyMemberCard(data.getMemcardno(), data);
        }
        this.bindSubItems((BillItem) null, 0);
    }

    @Override
    public void initBill() {
        super.initBill();
        // Listeners run after the named bill value changes. A price-rate change asks for
        // confirmation and refreshes row 0 only through the dialog's callback.
        this.getBillData().after("pricerate", (old, n) -> {
            Integer o = (Integer) old;
            int nv = ((Number) n).intValue();
            this.showConfirmDialog(-1, (di, tag) -> refreshAt(0), null);
            return Unit.INSTANCE;
        });
        this.getBillData().after("partnerid", (old, n) -> {
            Integer o = (Integer) old;
            int nv = ((Number) n).intValue();
            // Only a real partner (id above zero) prompts for a member card and checks the rows.
            if (nv > 0) {
                this.showMemberCardDialog();
                boolean hasItems = false;
                // A single row of list 0 linked to a source bill (List_ID above zero) is enough to
                // clear the link fields on all rows.
                for (Object element : (Iterable) this.getItemList(0)) {
                    BillItem it = (BillItem) element;
                    if (it.getList_ID() > 0) {
                        hasItems = true;
                        break;
                    }
                }
                if (hasItems) {
                    clearItemFields(0, "List_ID", "Bill_ID", "源单据编号");
                }
            }
            return Unit.INSTANCE;
        });
        // The due date is recalculated from the new day count.
        this.getBillData().after("dayOfBill", (old, n) -> {
            Integer o = (Integer) old;
            int nv = ((Number) n).intValue();
            this.updateDueDate();
            return Unit.INSTANCE;
        });
    }

    @Override
    public void applyDefaultContacts(List defaultList) {
        super.applyDefaultContacts(defaultList);
        if (this.getBillData().getPartnerid() > 0) {
            // The partner history query is bound to the activity lifecycle, so it runs only while
            // the screen is alive.
            FlowWarp warp = this.queryPartnerHistory();
            Lifecycle lifecycle = this.getActivity().getLifecycle();
            warp.subscribe(lifecycle);
            this.showMemberCardDialog();
        }
    }

    @Override
    public boolean onResultReceived(int requestType, int pageIndex, int code, Bundle extraData) {
        // Only page 1 results from request type 0 that pick a different partner are checked for
        // linked rows.
        if (pageIndex == 1) {
            int partnerId = AppUtils.toInt(extraData.getString("往来单位ID"));
            if (requestType == 0 && partnerId != this.getBillData().getPartnerid()) {
                boolean hasRows = false;
                for (Object element : (Iterable) this.getBillData().getList1()) {
                    BillItem it = (BillItem) element;
                    // A row counts as linked only when its ListID is not negative and its List_ID
                    // is above zero.
                    if (it.getListID() >= 0 && it.getList_ID() > 0) {
                        hasRows = true;
                        break;
                    }
                }

                // Partner changed while rows are linked to source bills: drop those links
                if (hasRows) {
                    DialogUtils.showToast(this.getActivity(), "往来单位发生改变，将清除调单信息");
                    this.clearItemFields(0, "List_ID", "Bill_ID", "源单据编号", "Former_Type");
                    // The order ids are saved after the links are cleared. The parent still
                    // handles the result, but true is returned whatever the parent returns.
                    this.saveOrderIds();
                    super.onResultReceived(requestType, pageIndex, code, extraData);
                    return true;
                }
            }
        }
        return super.onResultReceived(requestType, pageIndex, code, extraData);
    }

    @Override
    public void submitBill(List list, boolean deleteOnCancel, boolean checkWrite) {
        // The caller's checkWrite is replaced: it is true only for import bill type 136.
        super.submitBill(list, deleteOnCancel, this.getBillData().getImportBllType() == 136);
    }

    @Override
    public void settleGoods(List list, boolean fillSumary, boolean checkWrite) {
        super.settleGoods(list, fillSumary, checkWrite);
        // The scale cache is keyed by the setting text plus the order type id, and its value picks
        // a remark column; a value of 3 writes into "备注3".
        Object o = BillLoader.getScaleCache().get("将进货单、销售单的价格提取来源存入到" + this.getBillData().getOrdertypeid());
        int remarkIndex = AppUtils.toBigDecimal(o).intValue();
        // The source note is written only when checkWrite is false.
        if (remarkIndex > 0 && !checkWrite) {
            for (Object element : list) {
                BillItem item = (BillItem) element;
                item.put("备注" + remarkIndex, "调原单价格");
            }
        }

        // For import type 136, gift items are forced to a unit price of 0.
        if (this.getBillData().getImportBllType() == 136) {
            for (Object element : list) {
                BillItem it = (BillItem) element;
                if (it.get赠品()) {
                    it.set单价(0.0D);
                }
            }
        }

    }

    @Override
    protected FlowWarp buildGoodsRequest(BillItem item, int rate, boolean spectax) {
        // The server reads these values by position, so adding or reordering entries shifts every
        // later parameter.
        ArrayList param = new ArrayList();
        int auditId = this.getBillData().getAuditid();
        param.add(this.getBillData().getOrdertypeid());
        param.add(item.get商品ID());
        // Order type 7 sends the order id in the partner slot.
        param.add(this.getBillData().getOrdertypeid() == 7 ? this.getBillData().getOrderid() : this.getBillData().getPartnerid());
        param.add(item.get单位ID());
        param.add(OrderNavigator.resolveRule(item, this.getBillData(), rate));
        param.add(this.getBillData().getStaffid());
        param.add(this.getBillData().getStoreid());
        param.add(this.getBillData().getOrderdate());
        param.add(BaseApplication.getUserID());
        param.add(auditId);
        param.add(this.getBillData().getMemcardno());
        param.add(this.getBillData().getDepartid());
        param.add(BillUtils.getCurrentWeekKey());
        param.add(item.get数量());
        param.add(item.get成本算法());
        // Missing batch data is sent as -1. The batch text, the batch bill id and the gift flag
        // each have their own placeholder.
        if (item.get批次().length() > 0) {
            param.add(item.get批次());
        } else {
            param.add(-1);
        }

        if (item.get批次单据编号_ID() > 0) {
            param.add(item.get批次单据编号_ID());
        } else {
            param.add(-1);
        }

        if (item.get("批次赠送标识") != null) {
            // A present gift flag is sent as 1 or 0, so -1 means unknown.
            param.add(AppUtils.toBoolean(item.get("批次赠送标识")) ? 1 : 0);
        } else {
            param.add(-1);
        }

        param.add(item.get出厂日期());
        param.add(item.get序列号());
        param.add(this.getBillData().getImportBllType());
        param.add(item.getList_ID());
        FlowWarp warp = this.getDataLoader().query(this.getApiUrl(), 94, new ApiQueryParams(param), spectax);
        return warp;
    }

    /**
     * Removing a row also saves the order ids again, which keeps the stored source links in step.
     */
    @Override
    public void removeGoodsItem(int itemId, BillItem item) {
        super.removeGoodsItem(itemId, item);
        this.saveOrderIds();
    }

    @Override
    public void resetBill() {
        super.resetBill();
        // After the parent reset, row 0 is refreshed if the bill is not empty.
        this.isEmptyAndReset();
    }

    @Override
    protected void fillCostPrice(BillItem item, Map resultItem, int rate) {
        Object o = BillLoader.getScaleCache().get("将进货单、销售单的价格提取来源存入到" + this.getBillData().getOrdertypeid());
        int remarkIndex = AppUtils.toBigDecimal(o).intValue();
        // The price type from the server is stored in the configured remark column, and null is
        // stored as an empty string.
        if (remarkIndex > 0) {
            String remarkKey = "备注" + remarkIndex;
            String priceType = (String) resultItem.get("取价类型");
            item.put(remarkKey, priceType == null ? "" : priceType);
        }

        // A barcode item that already has a positive price overrides the server's 单价, formatted to
        // the price scale, before the parent fills the item.
        if (item.containsKey("条码金额") && item.get单价() > 0.0D) {
            String price = AppUtils.formatAmountScale(item.get单价(), BillUtils.priceScale);
            resultItem.put("单价", price);
        }

        super.fillCostPrice(item, resultItem, rate);
        String cardNo = this.getBillData().getMemcardno();
        // Without a member card, derive the quantity from the barcode amount and the unit price
        if (AppUtils.toBoolean(item.get("useRetailPrice")) && cardNo.length() == 0
                && AppUtils.toBigDecimal(item.get("数量")).doubleValue() <= 0.0D) {
            double autoQty;
            // The quantity is the barcode amount divided by the unit price, rounded half-even at
            // the amount's scale; an amount of 12 at a price of 4 gives 3.
            if (AppUtils.toBigDecimal(item.get("单价")).doubleValue() > 0.0D) {
                autoQty = AppUtils.toBigDecimal(item.get("条码金额")).divide(AppUtils.toBigDecimal(item.get("单价")), RoundingMode.HALF_EVEN).doubleValue();
            } else {
                // With no usable price, the quantity falls back to 1.
                autoQty = 1.0D;
            }

            item.set数量(autoQty);
        }

    }

    @Override
    public boolean isEmptyAndReset() {
        boolean empty = super.isEmptyAndReset();
        if (!empty) {
            // Returns the parent's answer unchanged; only a non-empty bill refreshes row 0.
            this.refreshAt(0);
        }

        return empty;
    }

    @Override
    public void loadItemDetail(final BillItem item, final int rate) {
        // Only the first row of the response is used. Sub-items are bound after the price is
        // filled, and a failure shows a toast with the goods name.
        FlowWarp warp = this.requestItemDetail(item, rate, false);
        Lifecycle lifecycle = this.getActivity().getLifecycle();
        warp.subscribe(lifecycle, (FlowConsume<SqlDataResponse>) response -> {
            this.fillCostPrice(item, (Map) response.toMapList().get(0), rate);
            this.bindSubItems(item, rate);
        }, (FlowConsume<Throwable>) error -> DialogUtils.showToast(this.getActivity(), "商品" + item.get名称() + "提取价格失败"));
    }

    @Override
    public void onPrintClick() {
        // Without a VIP card the bill prints at once. Otherwise the points are computed first, and
        // both the message path and the points path still print.
        if (this.getBillData().getVipCard().isEmpty()) {
            this.printBill(false, false);
        } else {

            BillActivity activity = this.getActivity();
            MemberPointsPresenter presenter = new MemberPointsPresenter(activity) {
                @Override
                public void showMessage(String info) {
                    DialogUtils.showToast(BillPriceHandler.this.getActivity(), info);
                    BillPriceHandler.this.printBill(false, false);

                }

                @Override
                public void onPointsReady(double point) {
                    // The computed points are stored as text in the bundle under 本单积分 before
                    // printing.
                    BillPriceHandler.this.getBillData().getBundle().putString("本单积分", String.valueOf(point));
                    BillPriceHandler.this.printBill(false, false);
                }

            };
            // The card number, preferential amount, point money, order date and order type are
            // passed to the points calculation along with the goods list.
            Map<String, Object> map = new HashMap<>();
            map.put("memcardno", this.getBillData().getMemcardno());
            map.put("preferential", this.getBillData().getPreferential());
            map.put("pointmoney", this.getBillData().getPointmoney());
            map.put("orderdate", this.getBillData().getOrderdate());
            map.put("ordertypeid", this.getBillData().getOrdertypeid());
            presenter.setMemberCard(map);
            presenter.setGoodsList(this.getBillData().getList1());
            presenter.submit();
        }

    }

    @Override
    public void validateAction(String key, int code, Runnable onSuccess) {
        Object mustUseOrder = this.getPermissions().get("必须使用订单销售");
        // When this setting is true, only a toast is shown and the parent is not called, so
        // onSuccess never runs.
        if ((Boolean) mustUseOrder) {
            DialogUtils.showToast(this.getActivity(), "系统设置为" + "必须使用订单销售");
        } else {
            super.validateAction(key, code, onSuccess);
        }

    }

    @Override
    public void onFieldChanged(String key) {
        super.onFieldChanged(key);
        // Only an orderdate change attaches a listener that recalculates the due date.
        if (Intrinsics.areEqual(key, "orderdate")) {
            this.getBillData().after("orderdate", (o, n) -> {
                String old = (String) o;
                String nv = (String) n;
                this.updateDueDate();
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public void onItemChanged(int itemId, Object item) {
        // Any item change is handled as a removal of that row, which also saves the order ids.
        this.removeGoodsItem(itemId, (BillItem) item);
    }

}
