/*
 * Lists order and receivable records whose map keys are the column names given to setFooterValues
 * and kept in footerValues. The inherited mode decides which columns show and what tapping a row
 * opens. setFooterValues must run before bindItem and onRowSelected, since both read map values
 * through footerValues. On tap, mode 16 opens DailyPayInItemDetail, mode 19 loads permissions
 * first, modes 17 and 20 open nothing, and other modes open SalesOrderDetail directly. Amounts are
 * masked as "***" when showAmount is off.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.TextView;

import com.fensatra.t1fxzyb.activity.DailyPayInItemDetail;
import com.fensatra.t1fxzyb.activity.SalesOrderDetail;
import com.fensatra.t1fxzyb.activity.BaseActivity;

import app.util.DialogUtils;
import app.util.BillLoader;
import app.util.AppUtils;
import app.util.BillUtils;

import java.util.Map;

public class OrderRecordAdapter extends BaseDetailAdapter {
	private Context ownerContext;
	private int queryType;

	public OrderRecordAdapter(Context context) {
		super(context);
		ownerContext = context;
	}

	/**
	 * Called from the permission loader's callback. The keyword comes from the first column and
	 * the order date from the second; the non-permission branch below uses the reverse column
	 * roles. Without the view permission, a toast is shown instead.
	 */
	private void openDetailIfAllowed(final Map map, BillLoader.PermissionMap permissionMap) {
		if (permissionMap.get("查看")) {
			Intent intent = new Intent(ownerContext, SalesOrderDetail.class);
			intent.putExtra("keyword", (String) map.get(footerValues[0]));
			intent.putExtra("ordertype", "销售订单");
			intent.putExtra("orderdate", (String) map.get(footerValues[1]));
			intent.putExtra("queryType", this.queryType);
			intent.putExtra("category", this.mode);
			intent.putExtra("title", "销售订单明细");
			ownerContext.startActivity(intent);
			return;
		}
		DialogUtils.showToast(ownerContext, "你没有权限执行该行为");
	}

	@Override
	public void onRowSelected(final int position) {
		super.onRowSelected(position);
		Intent intent;
		Map map = (Map) getItem(position);
		if (map == null) {
			return;
		}
		// Mode 16 uses the fourth column as the keyword and tags the screen with type 16.
		if (this.mode == 16) {
			intent = new Intent(ownerContext, DailyPayInItemDetail.class);
			intent.putExtra("keyword", (String) map.get(footerValues[3]));
			intent.putExtra("title", "客户应收明细");
			intent.putExtra("queryType", this.queryType);
			intent.putExtra("type", 16);
			ownerContext.startActivity(intent);
			return;
		}
		// Modes 17 and 20 return here without navigating.
		if (this.mode != 19) {
			if (this.mode != 17 && this.mode != 20) {
				intent = new Intent(ownerContext, SalesOrderDetail.class);
				intent.putExtra("keyword", (String) map.get(footerValues[3]));
				intent.putExtra("ordertype", (String) map.get(footerValues[1]));
				intent.putExtra("orderdate", (String) map.get(footerValues[0]));
				intent.putExtra("queryType", this.queryType);
				intent.putExtra("title", "客户应收明细");
				ownerContext.startActivity(intent);
				return;
			}
			return;
		}
		// Sales orders open only after the permission lookup succeeds
		BillLoader billLoader = new BillLoader((BaseActivity) ownerContext, "order_type_conf");
		billLoader.setOrderType(6);
		// The lambda captures this row's map, so the detail opens with the tapped row's data
		// whenever the permission result arrives. The cast above requires the adapter to have been
		// built with a BaseActivity.
		billLoader.load(permissionMap -> openDetailIfAllowed(map, permissionMap));
	}

	@Override
	public void bindFooterValues(SparseArray sparseArray, int i) {
		super.bindFooterValues(sparseArray, i);
		if (this.mode == 16) {
			footerCells[0].setWidth(screenWidth / 3);
			footerCells[1].setWidth(screenWidth / 3);
		} else if (this.mode == 19) {
			if (getCount() <= 0) {
				return;
			}
			footerCells[2].setText((CharSequence) sparseArray.get(2));
		}
	}

	@Override
	public void setFooterValues(String[] strArr) {
		int i;
		headerCells[0].setVisibility(8);
		footerValues = strArr;
		int width;
		// Mode 20 reorders the titles: cells 1 to 5 show names 3, 1, 0, 4 and 2, matching
		// bindItem's mode 20 layout. It needs at least five names, hides cells from 6 onward, and
		// returns early, so the mode 16 block below never runs for it.
		if (this.mode == 20) {
			headerCells[1].setText(strArr[3]);
			headerCells[2].setText(strArr[1]);
			headerCells[3].setText(strArr[0]);
			headerCells[4].setText(strArr[4]);
			headerCells[5].setText(strArr[2]);
			i = 6;
			while (true) {
				TextView[] textViewArr = headerCells;
				if (i >= textViewArr.length) {
					return;
				}
				textViewArr[i].setVisibility(8);
				i = i + 1;
			}
		} else {
			// Other modes title cell k with strArr[k-1] and hide any cell past the array. For
			// example, with 3 names, cells 1 to 3 are titled and cells 4 onward are hidden.
			width = 1;
			while (true) {
				TextView[] textViewArr = headerCells;
				if (width >= textViewArr.length) {
					break;
				}
				if (width <= strArr.length) {
					textViewArr[width].setText(strArr[width - 1]);
				} else {
					textViewArr[width].setVisibility(8);
				}
				width = width + 1;
			}
		}
		// Mode 16 overrides the generic layout: cells 2 and 3 each get a third of the screen, cell
		// 3's title is replaced, and cell 4 is hidden.
		if(this.mode == 16) {
			headerCells[2].setWidth(screenWidth / 3);
			headerCells[3].setWidth(screenWidth / 3);
			headerCells[3].setText("应付金额");
			headerCells[4].setVisibility(8);
		}
	}

	@Override
	public void bindItem(RowHolder viewHolder, int i) {
		Map map = (Map) getItem(i);
		if (map == null) {
			return;
		}
		// Each mode maps its own columns to row cells; modes other than 16, 17, 19 and 20 set no
		// cells here.
		if (this.mode == 17) {
			viewHolder.accountNoView.setVisibility(8);
			viewHolder.accountNameView.setText((CharSequence) map.get(this.footerValues[0]));
			viewHolder.company.setText((CharSequence) map.get(this.footerValues[1]));
			viewHolder.textView1.setText((CharSequence) map.get(this.footerValues[2]));
			viewHolder.textView2.setText((CharSequence) map.get(this.footerValues[3]));
			viewHolder.textView3.setText((CharSequence) map.get(this.footerValues[4]));
			viewHolder.textView4.setVisibility(8);
			viewHolder.todaySales.setVisibility(8);
			viewHolder.priceRate.setVisibility(8);
		} else if (this.mode == 20) {
			viewHolder.accountNoView.setVisibility(8);
			viewHolder.accountNameView.setText((CharSequence) map.get(this.footerValues[3]));
			viewHolder.company.setText((CharSequence) map.get(this.footerValues[1]));
			viewHolder.textView1.setText((CharSequence) map.get(this.footerValues[0]));
			viewHolder.textView2.setText((CharSequence) map.get(this.footerValues[4]));
			viewHolder.textView3.setText(showAmount ? AppUtils.formatAmount(map.get(this.footerValues[2])) : "***");
			viewHolder.textView4.setVisibility(8);
			viewHolder.todaySales.setVisibility(8);
			viewHolder.priceRate.setVisibility(8);
		} else if (this.mode == 19) {
			viewHolder.accountNoView.setVisibility(8);
			viewHolder.accountNameView.setText((CharSequence) map.get(this.footerValues[0]));
			viewHolder.company.setText((CharSequence) map.get(this.footerValues[1]));
			viewHolder.textView1.setText((CharSequence) map.get(this.footerValues[2]));
			String str = this.footerValues[3];
			// In mode 19, the fourth column is formatted with BillUtils.amountScale and is never
			// masked; only the fifth column respects showAmount.
			viewHolder.textView2.setText(AppUtils.formatAmountScale(map.get(str), BillUtils.amountScale));
			viewHolder.textView3.setText(showAmount ? AppUtils.formatAmount(map.get(this.footerValues[4])) : "***");
			viewHolder.textView4.setVisibility(8);
			viewHolder.todaySales.setVisibility(8);
			viewHolder.priceRate.setVisibility(8);
		} else if (this.mode == 16) {
			// Mode 16 shows the name and two masked amounts, each a third of the screen wide to
			// line up with the header.
			viewHolder.accountNoView.setVisibility(8);
			viewHolder.accountNameView.setText((CharSequence) map.get(this.footerValues[0]));
			viewHolder.company.setText(showAmount ? AppUtils.formatAmount(map.get(this.footerValues[1])) : "***");
			viewHolder.company.setWidth(screenWidth / 3);
			viewHolder.textView1.setText(showAmount ? AppUtils.formatAmount(map.get(this.footerValues[2])) : "***");
			viewHolder.textView1.setWidth(screenWidth / 3);
			viewHolder.textView2.setVisibility(8);
			viewHolder.textView3.setVisibility(8);
			viewHolder.textView4.setVisibility(8);
			viewHolder.todaySales.setVisibility(8);
			viewHolder.priceRate.setVisibility(8);
		}
	}

	/**
	 * Passed to the detail screens as the "queryType" extra; it stays 0 unless this is called.
	 */
	public void setQueryType(int i) {
		this.queryType = i;
	}
}
