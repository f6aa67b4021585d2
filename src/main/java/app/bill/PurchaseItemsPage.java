/*
 * Detail page of a purchase bill whose list rows are drawn by PurchaseItemHolder. The adapter's
 * holder factory takes the name and code labels from the query model's order type, inflates the
 * shared item layout, and passes the page itself to each holder. Each holder then reads its
 * permissions, its amount-visibility flag and its presenter from the page.
 */
package app.bill;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import adapter.ListRecyclerAdapter;

import com.fensatra.lite.R;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import java.util.List;

public final class PurchaseItemsPage extends BaseDetailFragment<MapBackedItem, BillItem, BillPresenter> implements BillDetailView {
    public List getItems() {
        return CollectionsKt.emptyList();
    }

    @Override
    public ListRecyclerAdapter createAdapter() {
        return createAdapter3();
    }

    private final ListRecyclerAdapter createAdapter3() {
        return new ListRecyclerAdapter() {
            @Override
            public ListRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
                Intrinsics.checkNotNullParameter(parent, "parent");
                PurchaseItemsPage purchaseItemsPage = PurchaseItemsPage.this;
                String name;
                String code;
                // Fee bills label their rows as fees, the others as accounts
                if (ArraysKt.contains(new int[]{102, 103}, purchaseItemsPage.getQueryModel().getOrdertypeid())) {
                    name = "费用名称";
                    code = "费用编码";
                } else {
                    name = "账户名称";
                    code = "账户编码";
                }
                // Label array for the holder: index 0 is the name label, 1 the code label, then
                // remark and amount. For order type 102 or 103 the first two are the fee labels.
                String[] strArr = {name, code, "备注", "金额"};
                View view = LayoutInflater.from(purchaseItemsPage.getContext()).inflate(R.layout.business_docadd_item, parent, false);
                return new PurchaseItemHolder(view, purchaseItemsPage, strArr);
            }
        };
    }

    public String[] getColumnNames() {
        return new String[0];
    }

    /**
     * Scrolls the list to the given position and then has the adapter rebind only that row.
     */
    public void refresh(int position) {
        getLayoutManager().scrollToPosition(position);
        getAdapter().notifyItemChanged(position);
    }

    @Override
    public boolean loadDetailSettings() {
        return true;
    }
}
