/*
 * Lets the user pick one unit of a goods item and returns it to the calling screen. onCreate reads
 * the goods, partner, store, order type, batch, out time and cost price from the extras, builds an
 * adapter showing four labelled fields per unit, and sends request 0x0041. Results are appended in
 * onDataLoaded, and the field labels come from onSearchKeys. Tapping a row puts that row's map
 * into the result bundle, sets result code 0x0041 and closes the screen. Without extras, onCreate
 * returns before the adapter is built or any request is sent.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import adapter.BaseListAdapter;

import com.fensatra.lite.R;

import app.order.ViewUtilsKt;
import app.util.BillUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnitChoose extends SearchMenuActivity {
	private BaseListAdapter unitAdapter;
	private int goodsId;
	private int partnerId;
	private int storeId;
	private int orderTypeId;
	private String batchNo;
	private String outTime;
	private double costPrice;

	/**
	 * Parameters go in a fixed order, starting with 0x0041 (65), the same number later used as the
	 * result code. "outorin" (default 1) and "ss_ID" (default 0) are read straight from the
	 * intent.
	 */
	private void requestUnits() {
		List<Object> params = new ArrayList();
		params.add(0x0041);
		params.add(goodsId);
		params.add(partnerId);
		params.add(storeId);
		params.add(1);
		params.add(1);
		params.add(BaseApplication.getUserID());
		params.add(orderTypeId);
		params.add(getIntent().getIntExtra("outorin", 1));
		params.add(batchNo);
		params.add(outTime);
		params.add(costPrice);
		params.add(getIntent().getIntExtra("ss_ID", 0));
		presenter.requestData(this, params);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // Always call the superclass
		searchPartVisible = false;
		filterVisible = false;
		pullLoadEnabled = false;
		pullRefreshEnabled = false;
		actionVisible = false;
		titleText = "商品单位选择";
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			return;
		}
		goodsId = bundle.getInt("goodsid");
		partnerId = bundle.getInt("partnerid", 0);
		storeId = bundle.getInt("storeid", 0);
		orderTypeId = bundle.getInt("ordertypeid", 0);
		// A missing batch number or out time becomes "", so those two parameters are never null.
		batchNo = bundle.getString("batchno") == null ? "" : bundle
				.getString("batchno");
		outTime = bundle.getString("outtime") == null ? ""
				: bundle.getString("outtime");
		costPrice = bundle.getDouble("costprice", 0.0);

		unitAdapter = new BaseListAdapter(this) {
			@Override
			public int getItemLayoutId() {
				return R.layout.unitchoose;
			}

			@Override
			public void bindViewHolder(ViewHolder viewHolder, int position) {
				Map<String, String> item = (Map<String, String>) getItem(position);
				if (item == null) {
					return;
				}
				TextView unittype = (TextView) viewHolder
						.findView(R.id.unittype);
				TextView unitno = (TextView) viewHolder.findView(R.id.unitno);
				TextView unitname = (TextView) viewHolder
						.findView(R.id.unitname);
				TextView conversion = (TextView) viewHolder
						.findView(R.id.conversion);
				TextView storenumber = (TextView) viewHolder
						.findView(R.id.storenumber);
				TextView available = (TextView) viewHolder
						.findView(R.id.available);
				// Label indices 2 to 5 serve as both the caption and the map key, so a row shows
				// "label:value". The labels set in onSearchKeys therefore need at least six
				// entries.
				unittype.setText(BillUtils.concatObjects(new String[] { getLabels()[2], ":",
						item.get(getLabels()[2]) }));
				unitno.setText(BillUtils.concatObjects(new String[] { getLabels()[3], ":",
						item.get(getLabels()[3]) }));
				unitname.setText(BillUtils.concatObjects(new String[] { getLabels()[4], ":",
						item.get(getLabels()[4]) }));
				conversion.setText(BillUtils.concatObjects(new String[] { getLabels()[5], ":",
						item.get(getLabels()[5]) }));
				// The stock and available-quantity views in this layout are always hidden here.
				storenumber.setVisibility(View.GONE);
				available.setVisibility(View.GONE);
			}

		};

		requestUnits();
	}

	@Override
	public void onSearchKeys(String[] searchKeys) {
		super.onSearchKeys(searchKeys);
		unitAdapter.setLabels(searchKeys);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onListItemClick(int position) {
		// The caller must check for result code 0x0041 rather than RESULT_OK to read the chosen
		// unit from the extras.
		super.onListItemClick(position);
		Map<String, String> unit = (Map<String, String>) unitAdapter
				.getItem(position);
		if (unit == null) {
			return;
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		ViewUtilsKt.putStrings(bundle, unit);
		intent.putExtras(bundle);
		setResult(0x0041, intent);
		finish();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDataLoaded(List list, String[] searchKeys, boolean isError) {
		super.onDataLoaded(list, searchKeys, isError);
		// A failed load leaves the current list unchanged.
		if (!isError) {
			unitAdapter.addAll(list);
		}
	}

	@Override
	public void initViews() {
		listView.setAdapter(unitAdapter);
	}
}
