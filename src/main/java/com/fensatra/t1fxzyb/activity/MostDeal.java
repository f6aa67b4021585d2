/*
 * Lists deal documents for the record identified by the "keyword" extra, in one of two query modes
 * chosen by the "salesRank" extra, and shows quantity and amount totals in a footer. requestPage
 * builds a positional query for the current page. onDataLoaded appends each page and takes the
 * totals from that page's first row. The filter dialog clears rows, totals and page before
 * querying again. The anonymous BaseDetailAdapter maps the column keys passed to setFooterValues
 * onto row views and masks amounts when showAmount is false.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import adapter.BaseDetailAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ModeFlags;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

//最多成交单据
public class MostDeal extends BaseListActivity {
	private BaseDetailAdapter adapter;
	private int pageSize = 20;
	private int page=1;
	/**
	 * From the "queryType" extra; it is sent only in the non-ranking query.
	 */
	private int queryType=0;
	private int typeId = 0;
	private int filterType = -1;
	private String keyword = "";
	private String searchText = "";
	/**
	 * When true, the screen runs the ranking query with a date range from the intent, hides the
	 * filter and action controls, and fixes filterType at 1.
	 */
	private boolean salesRank = false;
	private BigDecimal totalAmount=BigDecimal.ZERO;
	private BigDecimal totalQuantity=BigDecimal.ZERO;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		showSelectLayout = false;
		loadMoreEnabled = true;
		this.titleText = this.getIntent().getStringExtra("title");
		keyword = this.getIntent().getStringExtra("keyword");
		queryType = getIntent().getIntExtra("queryType", 0);
		salesRank = this.getIntent().getBooleanExtra("salesRank", false);
		if (salesRank){
			this.filterType=1;
			this.filterVisible = false;
			this.actionVisible = false;
		}
		helpText="取自系统经营历程，触及行还可以联查到对应的销售单明细";
		totalAmount=totalQuantity=BigDecimal.ZERO;
		adapter = new BaseDetailAdapter(this){
			@Override
			public void setFooterValues(String[] footerValues) {
				// After the base adapter applies the keys, header cells 6 and 7 are hidden.
				super.setFooterValues(footerValues);
				this.headerCells[6].setVisibility(View.GONE);
				this.headerCells[7].setVisibility(View.GONE);
			}
			@Override
			public void bindFooterValues(SparseArray<String> values, int di) {
				// Cells 2 and 3 are set after the base call, so they keep these values. Cell 3
				// shows "***" instead of the amount when showAmount is false.
				super.bindFooterValues(values, di);
				this.footerCells[2].setText(values.get(2));
				this.footerCells[3].setText(this.showAmount ? values.get(3):"***");
			}
			@SuppressWarnings("unchecked")
			@Override
			public void bindItem(RowHolder holder, int position) {
				// footerValues must hold at least six column keys. Entries 0 to 3 are shown as
				// returned, entry 4 is formatted with BillUtils.amountScale, and entry 5 is
				// formatted as an amount or masked with "***". The three remaining views are
				// hidden.
				Map<String, String> data = (Map<String, String>) getItem(position);
				if (data==null) {
					return;
				}
				String[] footerValues = this.footerValues;
				boolean canSeeAmount = this.showAmount;
				holder.accountNoView.setText(data.get(footerValues[0]));
				holder.accountNameView.setText(data.get(footerValues[1]));
				holder.company.setText(data.get(footerValues[2]));
				holder.textView1.setText(data.get(footerValues[3]));
				holder.textView2.setText(AppUtils.formatAmountScale(data.get(footerValues[4]), BillUtils.amountScale));
				holder.textView3.setText(canSeeAmount ? AppUtils.formatAmount(data.get(footerValues[5])):"***");
				holder.textView4.setVisibility(View.GONE);
				holder.todaySales.setVisibility(View.GONE);
				holder.priceRate.setVisibility(View.GONE);
			}
		};
		requestPage();
	}
	@Override
	protected void onFilterClicked() {
		super.onFilterClicked();
		View view = View.inflate(this, R.layout.listfilter, null);
		TextView []labels=new TextView[2];
		labels[0] = (TextView) view.findViewById(R.id.textView);
		labels[1] = (TextView) view.findViewById(R.id.textView3);
		final EditText accountNo = (EditText) view.findViewById(R.id.accountno);
		LinearLayout orderName = (LinearLayout) view.findViewById(R.id.ordername);
		orderName.setVisibility(View.GONE);
		LinearLayout orderType = (LinearLayout) view.findViewById(R.id.ordertype);
		orderType.setVisibility(View.VISIBLE);
		Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		labels[0].setText("单据编号");
		labels[1].setText("单据类型");
		// 将可选内容与ArrayAdapter连接起来
		final ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(
				this, R.layout.filterlistitem, R.id.textView, ModeFlags.isModeTwo() ? new String[]{"全部","销售单","销售退货单","销售换货单","零售单"}:new String[]{"全部","销售单","销售退货单","零售单"});
		spinner.setAdapter(filterAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if ("全部".equals(filterAdapter.getItem(position))){
					filterType = -1;
				}
				else {
					Map<String, Integer> billTypes = BillUtils.getBillTypes();
					if (billTypes.containsKey(filterAdapter.getItem(position))) {
						filterType = billTypes.get(filterAdapter.getItem(position));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setTitle("选择查询");
		builder.setPositiveButton("确定", (dialog, which) -> _onFilterConfirmed(accountNo, dialog, which));
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	private void _onFilterConfirmed(EditText accountNo, DialogInterface dialog, int which){
		// Resets search text, totals, page and rows together so the next query starts again at
		// page 1 with an empty list.
		this.searchText = accountNo.getText().toString();
		totalAmount=totalQuantity=BigDecimal.ZERO;
		this.page=1;
		adapter.clearItems();
		requestPage();
	}
	@Override
	public void onSearchKeys(String [] keys){
		super.onSearchKeys(keys);
		adapter.setFooterValues(keys);
	}
	private void requestPage(){
		// typeId is parsed from keyword only while it is still 0; a result of 0 or below means no
		// request is sent.
		if (typeId==0) {
			typeId = AppUtils.toInt(keyword);
		}
		if (typeId>0) {
			List<Object> params = new ArrayList<Object>();
			// Ranking query: a fixed code, page size, page, typeId, then start and end dates from
			// the extras, defaulting to empty strings. Extras is present here because salesRank
			// can only be true when the intent carried that extra.
			if (salesRank){
				params.add(118);
				params.add(this.pageSize);
				params.add(this.page);
				params.add(this.typeId);
				Bundle extras =  this.getIntent().getExtras();
				params.add(extras.getString("startDate", ""));
				params.add(extras.getString("endDate", ""));
			}else {
				// Regular query: a fixed code, page size, page, typeId, document-number text, bill
				// type, queryType and the current time. Both forms end with the user ID.
				params.add(48);
				params.add(this.pageSize);
				params.add(this.page);
				params.add(this.typeId);
				params.add(this.searchText);
				params.add(this.filterType);
				params.add(this.queryType);
				params.add(new Date());
			}
			params.add(BaseApplication.getUserID());
			presenter.load(this, params);
		}
	}
	@Override
	protected void onLoadMore(){
		super.onLoadMore();
		requestPage();
	}
	@Override
	protected void loadData() {
		adapter.attachToListView(listView, true);
		this.listView.setAdapter(adapter);
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onDataLoaded(List result, String[] types, boolean ok) {
		super.onDataLoaded(result, types, ok);
		if (!ok) {
			page++;
			// Totals come from the first row of each page and overwrite the previous values rather
			// than adding up, so the footer shows the latest page's figures. The amount key
			// differs by mode: "合计折后金额" here and "合计成交金额" for ranking.
			if (!salesRank) {
				this.totalQuantity = AppUtils.toBigDecimal(((Map<String, String>) result.get(0)).get("合计数量"));
				this.totalAmount = AppUtils.toBigDecimal(((Map<String, String>) result.get(0)).get("合计折后金额"));
			}else{
				this.totalQuantity = AppUtils.toBigDecimal(((Map<String, String>) result.get(0)).get("合计数量"));
				this.totalAmount = AppUtils.toBigDecimal(((Map<String, String>) result.get(0)).get("合计成交金额"));
			}
			adapter.addAll(result);
		}
		SparseArray<String> values = new SparseArray<String>();
		// Slot 2 holds the quantity formatted with amountScale, and slot 3 holds the amount, which
		// the adapter's bindFooterValues masks when showAmount is false.
		values.put(2,AppUtils.formatAmountScale(totalQuantity, BillUtils.amountScale));
		values.put(3,AppUtils.formatAmount(totalAmount));
		adapter.bindFooterValues(values, 4);
	}
}
