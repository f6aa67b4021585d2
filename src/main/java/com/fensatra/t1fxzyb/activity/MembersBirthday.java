/*
 * Shows a paged list of member records fetched through the inherited presenter, and opens a member
 * detail screen for a tapped row. loadData sends a positional parameter list that includes the
 * current page. onDataLoaded appends the returned maps to the adapter and advances page, so each
 * later load fetches the next page. The column keys arrive through onSearchKeys and are shared by
 * the row binder and the click handler, which both read row values by those keys.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import adapter.BaseListAdapter;

import app.util.BillUtils;
import app.util.DialogUtils;

import com.fensatra.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MembersBirthday extends SearchMenuActivity {
	private BaseListAdapter adapter;
	private String[] keywords;
	/**
	 * 1-based page number sent with each request; only onDataLoaded advances it, and nothing here
	 * resets it.
	 */
	private int page=1;
	private int pageSize = 20;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		titleClickable = false;
		actionVisible = false;
		searchPartVisible = false;
		titleText = getIntent().getStringExtra("title");
		loadData();
	}
	/**
	 * The list is positional: a fixed leading code, the page size, the page, an empty string and
	 * the current user ID, in that order.
	 */
	private void loadData(){
		List<Object> params = new ArrayList<Object>();
		params.add(8);
		params.add(pageSize);
		params.add(page);
		params.add("");
		params.add(BaseApplication.getUserID());
		presenter.load(this, params);
	}
	@Override
	public void showAlertMessage(String msg){
		// A non-empty list keeps the inherited alert, while an empty one gets a toast instead;
		// either way the list is refreshed afterwards.
		if (this.adapter.getCount()>0){
			super.showAlertMessage(msg);
		}
		else{
			DialogUtils.showToast(this, msg);
		}
		refreshList();
	}
	@Override
	public void onSearchKeys(String [] keys){
		super.onSearchKeys(keys);
        this.keywords = keys;
		adapter.setLabels(keys);
	}
	@Override
	protected void onListItemClick(int arg2) {
		super.onListItemClick(arg2);
        Map<String, String> data = (Map<String, String>) adapter.getItem(arg2);
        if (data==null) {
            return;
        }
        Bundle bundle = new Bundle();
        for (String key:this.keywords) {
            bundle.putString(key, data.get(key));
        }
        bundle.putStringArray("keyword", keywords);
        Intent intent = new Intent(this, MemberDetail.class);
        intent.putExtras(bundle);
        startActivity(intent);
	}
	@Override
	protected void onHeaderClick(){
		super.onHeaderClick();
		loadData();
	}
	@Override
	public void initViews(){
		adapter = new BaseListAdapter(this) {
			
			@Override
			public void bindViewHolder(BaseListAdapter.ViewHolder holder, int position) {
				 @SuppressWarnings("unchecked")
				Map<String, String> data = (Map<String, String>) getItem(position);
				 if (data==null) {
					 return;
				 }
				 TextView productName = (TextView) holder.findView(R.id.product_name);
				 TextView spec = (TextView) holder.findView(R.id.spec);
				 TextView unit = (TextView) holder.findView(R.id.unit);
				 TextView type = (TextView) holder.findView(R.id.type);
				 TextView price = (TextView) holder.findView(R.id.price);
				 TextView totalMoney = (TextView) holder.findView(R.id.total_money);
				 TextView number = (TextView) holder.findView(R.id.number);
				 productName.setText(BillUtils.concatObjects(new String[] {
						 keywords[0], ":",  data.get(keywords[0])
				 }));
				 type.setText(BillUtils.concatObjects(new String[] {
						 keywords[1], ":",  data.get(keywords[1])
				 }));
				 totalMoney.setVisibility(View.GONE);
				 price.setVisibility(View.GONE);
				 spec.setVisibility(View.GONE);
				 unit.setVisibility(View.GONE);
				 number.setText(BillUtils.concatObjects(new String[] {
						 keywords[2], ":",  data.get(keywords[2])
				 }));
			}
			
			@Override
			public int getItemLayoutId() {
				return R.layout.product_detail;
			}
		};
		listView.setAdapter(adapter);
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onDataLoaded(List result, String[] types, boolean ok){
		super.onDataLoaded(result, types, ok);
		// Rows are appended and page is advanced only when ok is false.
		if (!ok) {
			page++;
			for(Object item:result) {
				adapter.addItem((Map<String, String>) item);
			}
		}
	}
}
