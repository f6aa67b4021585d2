/*
 * Shows per-warehouse stock rows from maps keyed by fixed column titles, using the inherited
 * header cells and RowHolder. setFooterValues ignores its argument and writes fixed titles, hiding
 * the same columns that bindItem hides in each row: available quantity only shows in compact mode,
 * and location and virtual stock only show when ModeFlags.isModeTwo() is true.
 */
package adapter;

import android.content.Context;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ModeFlags;

import java.util.Map;

public class InventoryAdapter extends BaseDetailAdapter {
	public InventoryAdapter(Context context) {
		super(context);
	}

	@Override
	public void setFooterValues(String[] strArr) {
		// 8 is View.GONE. Header cell 0 is always hidden, just as accountNoView is in every row.
		headerCells[0].setVisibility(8);
		headerCells[1].setText("仓库名称");
		headerCells[2].setText("可用量");
		headerCells[3].setText("现存量");
		headerCells[4].setText("货位名称");
		headerCells[5].setText("虚拟库存");
		if (!isCompact()) {
			headerCells[2].setVisibility(8);
		}
		if (!ModeFlags.isModeTwo()) {
			headerCells[4].setVisibility(8);
			headerCells[5].setVisibility(8);
		}
		// Cells from 6 onward have no column in this view.
		for (int i = 6; i < headerCells.length; i++) {
			headerCells[i].setVisibility(8);
		}
	}

	@Override
	public void bindItem(RowHolder viewHolder, int i) {
		Map map = (Map) getItem(i);
		if (map == null) {
			return;
		}
		viewHolder.accountNoView.setVisibility(8);
		viewHolder.accountNameView.setText((CharSequence) map.get("仓库名称"));
		// Current and virtual stock are masked when the show-stock preference is off; the
		// available quantity in the company cell is never masked.
		if (!isShowStock()) {
			viewHolder.textView1.setText("***");
			viewHolder.textView3.setText("***");
		} else {
			viewHolder.textView1.setText(AppUtils.formatAmountScale(map.get("现存量"), BillUtils.amountScale));
			viewHolder.textView3.setText(AppUtils.formatAmountScale(map.get("虚拟库存"), BillUtils.amountScale));
		}
		if (isCompact()) {
			viewHolder.company.setText(AppUtils.formatAmountScale(map.get("可用量"), BillUtils.amountScale));
		} else {
			viewHolder.company.setVisibility(8);
		}
		viewHolder.textView2.setText((CharSequence) map.get("货位名称"));
		viewHolder.textView4.setVisibility(8);
		viewHolder.todaySales.setVisibility(8);
		viewHolder.priceRate.setVisibility(8);
		if (!ModeFlags.isModeTwo()) {
			viewHolder.textView2.setVisibility(8);
			viewHolder.textView3.setVisibility(8);
		}
	}
}
