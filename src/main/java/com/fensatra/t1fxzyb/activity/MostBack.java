/*
 * Lists documents for one record identified by the "keyword" extra, page by page, and shows
 * running totals in the adapter's footer. requestPage builds the positional query from the current
 * filter state. onDataLoaded appends each returned page and adds its values to the totals. The
 * filter dialog resets totals, page and rows before querying again from page 1. The "type" extra
 * picks the adapter mode, the help text and which columns are summed: type 19 sums an amount and a
 * quantity, and any other type sums only a quantity.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import adapter.OrderRecordAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ModeFlags;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

//最多回款单据
public class MostBack extends BaseListActivity {
	private OrderRecordAdapter adapter;
	private int pageSize = 20;
	private int page=1;
	/**
	 * Mode taken from the "type" extra; 19 and 20 change help text, summed columns and filter
	 * layout.
	 */
	private int type = 0;
	/**
	 * Numeric ID parsed from keyword on the first request; while it stays 0 or below, no request
	 * is sent.
	 */
	private int typeId = 0;
	/**
	 * Bill-type filter sent with each query; -1 means all types.
	 */
	private int filterType = -1;
	private String keyword="";
	private String searchText = "";
	/**
	 * Row cap from the "callno" extra, default 50, sent as the first query parameter.
	 */
	private int maxCount = 50;
	/**
	 * Running totals across all loaded pages; they are cleared only when a new filter is
	 * confirmed.
	 */
	private BigDecimal totalAmount=BigDecimal.ZERO;
	private BigDecimal totalQuantity=BigDecimal.ZERO;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		titleText = getIntent().getStringExtra("title");
		showSelectLayout = false;
		filterVisible = true;
		titleClickable = false;
		loadMoreEnabled = true;
		type = this.getIntent().getIntExtra("type", 0);
		keyword = this.getIntent().getStringExtra("keyword");
		maxCount = this.getIntent().getIntExtra("callno", 50);
		selectedIndex = this.getIntent().getIntExtra("queryType", 0);
		adapter = new OrderRecordAdapter(this);
		adapter.setMode(type);
		adapter.setQueryType(selectedIndex);
		if (type==19){
			this.helpText="取自系统订单查询报表，触及行可以联查到其对应的销售订单明细";
		}
		else{
			this.helpText="取自系统经手人回款，默认取当月回款最多的业务员单据。";
		}
		requestPage();
	}
	@Override
	protected void onFilterClicked() {
		super.onFilterClicked();
		View view = View.inflate(this, R.layout.listfilter, null);
		TextView []labels=new TextView[2];
		labels[0] = (TextView) view.findViewById(R.id.textView1);
		labels[1] = (TextView) view.findViewById(R.id.textView3);
		final EditText accountNo = (EditText) view.findViewById(R.id.accountname);
		Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		labels[0].setText("单据编号");
		labels[1].setText("单据类型");
		view.findViewById(R.id.orderno).setVisibility(View.GONE);
		// Only type 20 shows the document-type row of the filter layout.
		if(this.type == 20){
			view.findViewById(R.id.ordertype).setVisibility(View.VISIBLE);
		}
		// 将可选内容与ArrayAdapter连接起来
		final ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(
				this, R.layout.filterlistitem, R.id.textView, ModeFlags.isModeTwo() ? new String[]{"全部","销售单","销售退货单","销售换货单","零售单","收款单"}:new String[]{"全部","销售单","销售退货单","零售单","收款单"});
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
					// A label missing from the bill-type map leaves filterType at its previous
					// value.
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
	/**
	 * Totals, page and rows are reset together so the new query's first page starts a fresh sum;
	 * skipping any of them would mix old results into the list and the footer.
	 */
	private void _onFilterConfirmed(EditText accountNo, DialogInterface dialog, int which){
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
		// On the first call, typeId is parsed from keyword and selectedIndex is re-read from the
		// intent; when parsing gives 0 or less, the method returns here and sends nothing.
		if (typeId==0) {
			typeId = AppUtils.toInt(keyword);
			selectedIndex = this.getIntent().getIntExtra("queryType", 0);
		}
		if (typeId <= 0){
			return;
		}
		List<Object> params = new ArrayList<Object>();
		// The list is positional, so each value is identified by its place: cap, page size, page,
		// typeId, document-number text, bill type, query type, current time, then user ID.
		params.add(this.maxCount);
		params.add(this.pageSize);
		params.add(this.page);
		params.add(this.typeId);
		params.add(this.searchText);
		params.add(this.filterType);
		params.add(selectedIndex);
		params.add(new Date());
		params.add(BaseApplication.getUserID());
		presenter.load(this, params);
	}
	@Override
	protected void onLoadMore(){
		super.onLoadMore();
		requestPage();
	}
	@Override
	protected void loadData() {
		this.adapter.attachToListView(listView, true);
		listView.setAdapter(adapter);
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onDataLoaded(List result, String[] types, boolean ok) {
		super.onDataLoaded(result, types, ok);
		if (!ok) {
			page++;
			for(Object item:result) {
				if (this.type==19){
					// For type 19, columns types[3] and types[4] feed amount and quantity;
					// otherwise types[2] feeds quantity. For example, pages whose quantity values
					// are 3 and 5, then 2, leave totalQuantity at 10.
					totalAmount = totalAmount.add(AppUtils.toBigDecimal(((Map<String, String>)item).get(types[3])));
					totalQuantity = totalQuantity.add(AppUtils.toBigDecimal(((Map<String, String>)item).get(types[4])));
				}else{
					totalQuantity = totalQuantity.add(AppUtils.toBigDecimal(((Map<String, String>)item).get(types[2])));
				}
			}
			adapter.addAll(result);
		}
		// Footer slots 0 and 1 are blank, slot 2 holds the amount only for type 19, and slot 3
		// holds the quantity. The footer is rebuilt even when ok is true.
		SparseArray<String> values = new SparseArray<String>();
		values.put(0,"");
		values.put(1,"");
		if (this.type==19){
			values.put(2, AppUtils.formatAmountScale(totalAmount, BillUtils.amountScale));
		}else{
			values.put(2,"");
		}
		values.put(3,AppUtils.formatAmount(totalQuantity));
		adapter.bindFooterValues(values, 4);
	}
}
