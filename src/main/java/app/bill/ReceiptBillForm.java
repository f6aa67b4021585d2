/*
 * Supplies a fixed set of header fields for a receipt bill. Each BillShownItem names a data key, a
 * label, the field holding its display text, and flags built by chaining ViewType, ShowType and
 * ClickType with plus. A few entries also take an empty string and a bracketed permission name.
 */
package app.bill;

import entry.BillShownItem;
import entry.ClickType;
import entry.ShowType;
import entry.ViewType;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class ReceiptBillForm extends BillFormFragment<BillPresenter> implements BillActionListener2 {
    @Override
    public List<BillShownItem> buildShownItems() {
        // listOf returns a fixed-size list, so unlike SalesBillForm nothing is appended or
        // inserted here. Id keys such as branchid pair with a display field such as branch, and
        // pricetracked is the only checkbox, built from toFlag alone.
        return CollectionsKt.listOf(new BillShownItem("orderdate", "单据日期", "orderdate", ViewType.Text.plus(ShowType.DATA).plus(ClickType.DATE), "", "[允许修改单据日期]"), new BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText.plus(ShowType.NORMAL_TEXT), "", "[允许修改单据编号]"), new BillShownItem("branchid", "发货机构", "branch", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.ORGANIZED)), new BillShownItem("staffid", "经手人", "staff", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF)), new BillShownItem("outstockid", "出库仓库", "outstock", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STOCK)), new BillShownItem("departid", "部门", "depart", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.DEPART)), new BillShownItem("alreadypay", "此前应付", "alreadypay", ViewType.Text.plus(ShowType.MONEY)), new BillShownItem("alreadyprepay", "此前预付", "alreadyprepay", ViewType.Text.plus(ShowType.MONEY)), new BillShownItem("arrivedate", "收款日期", "arrivedate", ViewType.Text.plus(ShowType.DATA).plus(ClickType.DATE)), new BillShownItem("accountid", "收款账户", "account", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.ACCOUNT)), new BillShownItem("paymoney", "收款金额", "paymoney", ViewType.InputText.plus(ShowType.MONEY)), new BillShownItem("auditid", "审核人", "audit", ViewType.Text.plus(ShowType.NORMAL_TEXT), "", "[操作员可以选择审核人]"), new BillShownItem("notes", "摘要", "notes", ViewType.InputText.plus(ShowType.NORMAL_TEXT)), new BillShownItem("additional", "附加说明", "additional", ViewType.InputText.plus(ShowType.NORMAL_TEXT)), new BillShownItem("pricetracked", "价格跟踪", "pricetracked", ViewType.CheckedBox.toFlag()));
    }
}
