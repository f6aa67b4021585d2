/*
 * Defines the header fields of a bill form and overrides two of them. Clicking the partner field
 * opens CustomerManage in choice mode. The bussTypePos spinner gets its options from permission
 * flags, and its position is derived from the bill's business type. Any other key falls through to
 * the inherited behaviour. The two static accessors let SpinnerSelectListener reach the bill data
 * and the permission map when it writes a selection back.
 */
package app.bill;

import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.CustomerManage;

import entry.BillShownItem;
import entry.ClickType;
import entry.ShowType;
import entry.ViewType;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import app.util.BillLoader;

public final class BillFormFields extends BillFormFragment<BillPresenter> implements BillActionListener2 {


    @Override
    public void onShownItemClick(View view, BillShownItem showItem) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(showItem, "showItem");
        logItemClick(showItem);
        // partnerid is the item built with ClickType.PARTNER; returning early keeps the inherited
        // click handling from also running.
        if (Intrinsics.areEqual(showItem.getKey(), "partnerid")) {

            Intent intent = new Intent(getActivity(), CustomerManage.class);
            intent.putExtra("choice", true);
            intent.putExtra("title", "往来单位列表");
            // custtype is 4 when the bill's business type is 3, and 3 for any other value.
            intent.putExtra("custtype", getBillData().getBussType() == 3 ? 4 : 3);
            intent.putExtra("includestop", 0);
            // Request code 0 identifies this pick when a result comes back to the fragment.
            launchForResult(intent, 0);

            return;
        }

        super.onShownItemClick(view, showItem);
    }

    @Override
    public void bindSpinner(Spinner spinner, BillShownItem showItem) {
        Intrinsics.checkNotNullParameter(spinner, "spinner");
        Intrinsics.checkNotNullParameter(showItem, "showItem");
        if (Intrinsics.areEqual(showItem.getKey(), "bussTypePos")) {

            final ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.spinneritem, R.id.textView);

            // With both 立账方式 permissions the options are 进货 at position 0 and 销售退货 at position 1.
            // With one permission there is a single option, and with neither the adapter stays
            // empty.
            if ((Boolean) getPermissionMap().get("销售立账方式") && (Boolean) getPermissionMap().get("进货立账方式")) {
                adapter.addAll(CollectionsKt.listOf(new String[]{"进货", "销售退货"}));
            } else if ((Boolean) getPermissionMap().get("销售立账方式")) {
                adapter.add("销售退货");
            } else if ((Boolean) getPermissionMap().get("进货立账方式")) {
                adapter.add("进货");
            }

            spinner.setAdapter(adapter);

            // The position is restored only when there is at least one option and a positive
            // business type is already stored.
            if (!adapter.isEmpty() && getBillData().getBussType() > 0) {

                int selected = getBillData().getBussType();

                boolean permission1 = (Boolean) getPermissionMap().get("销售立账类型");
                // The offset is 1 only when 销售立账类型 is granted and 进货立账类型 is not; otherwise it is
                // 2. These are different keys from the 立账方式 ones that choose the options.
                int selectedIfSale = !(permission1 && !(Boolean) getPermissionMap().get("进货立账类型")) ? 2 : 1;

                // The position is |bussType − offset|, so with offset 2 a bussType of 2 selects 0
                // and a bussType of 1 selects 1. Passing false sets the selection without
                // animating it.
                spinner.setSelection(Math.abs(selected - selectedIfSale), false);
            }

            // The listener applies the inverse mapping, so bussType can be written back from the
            // position the user picks.
            SpinnerSelectListener listener = new SpinnerSelectListener(adapter,this,showItem);
            spinner.setOnItemSelectedListener(listener);
            return;
        }

        super.bindSpinner(spinner, showItem);
    }

    @Override
    public List<BillShownItem> buildShownItems() {
        return CollectionsKt.listOf(
                new BillShownItem[]{
                        new BillShownItem("orderdate", 
                                "单据日期", 
                                "orderdate", 
                                ViewType.Text.plus(ShowType.DATA).plus(ClickType.DATE), "", "[允许修改单据日期]"),

                        new BillShownItem("orderno", 
                                "单据编号", 
                                "orderno", 
                                ViewType.InputText.plus(ShowType.NORMAL_TEXT), "", "[允许修改单据编号]"),

                        new BillShownItem("bussTypePos", 
                                "业务类型",
                                "bussTypeName", 
                                ViewType.Spinner.toFlag()),

                        new BillShownItem("partnerid", 
                                "往来单位", 
                                "partner", 
                                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.PARTNER)),

                        new BillShownItem("staffid", 
                                "经手人",
                                "staff", 
                                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF)),

                        new BillShownItem("storeid", 
                                "入库仓库", 
                                "stock", 
                                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STOCK)),

                        new BillShownItem("departid", 
                                "部门", 
                                "depart", 
                                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.DEPART)),

                        new BillShownItem("auditid", 
                                "审核人", 
                                "audit", 
                                ViewType.Text.plus(ShowType.NORMAL_TEXT)),

                        new BillShownItem("notes", 
                                "摘要", 
                                "notes", 
                                ViewType.InputText.plus(ShowType.NORMAL_TEXT)),

                        new BillShownItem("additional", 
                                "附加说明", 
                                "additional", 
                                ViewType.InputText.plus(ShowType.NORMAL_TEXT))}
        );
    }

    /**
     * Static accessors for SpinnerSelectListener, which holds a form reference and reads the bill
     * data through it.
     */
    public static final BillBase getBillView(BillFormFields $this) {
        return $this.getBillData();
    }

    public static final BillLoader.PermissionMap accessPermissionMap(BillFormFields $this) {
        return $this.getPermissionMap();
    }

}
