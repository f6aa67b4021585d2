package app.bill;

import entry.BillShownItem;
import entry.ClickType;
import entry.ShowType;
import entry.ViewType;

import collections.CollectionUtils;

import unnamed.ItemProvider;

import java.util.List;

/**
 * Receipt bill header form with a fixed row list.
 */
public final class ReceiptBillForm extends BillFormFragment<Object> implements ItemProvider {
    @Override
    public List<BillShownItem> buildItems() {
        // Every row is always shown, in this order. No config, permission or mode check adds or
        // removes rows. The date and number rows carry their permission names as the sixth
        // argument.
        return CollectionUtils.listOf(new BillShownItem("orderdate", "单据日期", "orderdate", ViewType.Text.plus(ShowType.DATA).plus(ClickType.DATE), null, "[允许修改单据日期]", null, 80, null), new BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText.plus(ShowType.NORMAL_TEXT), null, "[允许修改单据编号]", null, 80, null), new BillShownItem("branchid", "发货机构", "branch", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.ORGANIZED), null, null, null, 112, null), new BillShownItem("staffid", "经手人", "staff", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF), null, null, null, 112, null), new BillShownItem("outstockid", "出库仓库", "outstock", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STOCK), null, null, null, 112, null), new BillShownItem("departid", "部门", "depart", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.DEPART), null, null, null, 112, null), new BillShownItem("alreadypay", "此前应付", "alreadypay", ViewType.Text.plus(ShowType.MONEY), null, null, null, 112, null), new BillShownItem("alreadyprepay", "此前预付", "alreadyprepay", ViewType.Text.plus(ShowType.MONEY), null, null, null, 112, null), new BillShownItem("arrivedate", "收款日期", "arrivedate", ViewType.Text.plus(ShowType.DATA).plus(ClickType.DATE), null, null, null, 112, null), new BillShownItem("accountid", "收款账户", "account", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.ACCOUNT), null, null, null, 112, null), new BillShownItem("paymoney", "收款金额", "paymoney", ViewType.InputText.plus(ShowType.MONEY), null, null, null, 112, null), new BillShownItem("auditid", "审核人", "audit", ViewType.Text.plus(ShowType.NORMAL_TEXT), null, "[操作员可以选择审核人]", null, 80, null), new BillShownItem("notes", "摘要", "notes", ViewType.InputText.plus(ShowType.NORMAL_TEXT), null, null, null, 112, null), new BillShownItem("additional", "附加说明", "additional", ViewType.InputText.plus(ShowType.NORMAL_TEXT), null, null, null, 112, null), new BillShownItem("pricetracked", "价格跟踪", "pricetracked", ViewType.CheckedBox.toFlag(), null, null, null, 112, null));
    }
}
