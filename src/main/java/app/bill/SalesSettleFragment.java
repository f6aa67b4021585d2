/*
 * Bill fragment that shows the extra layout, limits the batch action in each item's popup menu,
 * and relaxes warehouse validation under a permission flag.
 */
package app.bill;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;

import kotlin.jvm.internal.Intrinsics;

public final class SalesSettleFragment extends BaseBillFragment<BillPresenter5> implements BillFormBase {
    @Override
    public PopupMenu createItemMenu(View view, RecyclerView.ViewHolder viewHolder) {
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(viewHolder, "holder");
        PopupMenu popupMenuCreateItemMenu = super.createItemMenu(view, viewHolder);
        MenuItem menuItemFindItem = popupMenuCreateItemMenu.getMenu().findItem(R.id.action_batch);
        MapBackedItem mapBackedItem = (MapBackedItem) getAdapter().getItem(viewHolder.getAdapterPosition());
        // The batch entry stays hidden unless the adapter has an item at this position and
        // checkRangeFive accepts it with the permission flag and the query model's business type.
        boolean z = false;
        if (mapBackedItem != null) {
            Object obj = getPermission().get("销售立账方式");
            Intrinsics.checkNotNullExpressionValue(obj, "permission[\"销售立账方式\"]");
            if (mapBackedItem.checkRangeFive(1, 0, (Boolean) obj, getQueryModel().getBussType())) {
                z = true;
            }
        }
        menuItemFindItem.setVisible(z);
        return popupMenuCreateItemMenu;
    }

    @Override
    public boolean loadDetailSettings() {
        getBinding().exlayout.setVisibility(0);
        return super.loadDetailSettings();
    }

    @Override
    public boolean validateWarehouse() {
        Object obj = getPermission().get("销售立账方式");
        Intrinsics.checkNotNullExpressionValue(obj, "permission[\"销售立账方式\"]");
        // With the permission flag set, warehouse validation is skipped and always passes;
        // otherwise the base class rules apply.
        if (((Boolean) obj).booleanValue()) {
            return true;
        }
        return super.validateWarehouse();
    }
}
