package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.lite.R;

import app.util.BillUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only goods view filled entirely from intent extras. The "type" array holds the column
 * labels of the list the row came from; each label is also the extra key of its value.
 */
public class GoodDetail extends BaseActivity {
	private ListView listView;

	/**
	 * One line "label:value" per label, in the order of the "type" array.
	 */
	private void bindGoodsInfo() {
		Bundle bundle = getIntent().getExtras();
		String[] labels = null;
		if (bundle != null) {
			labels = bundle.getStringArray("type");
		}
		List<String> lines = new ArrayList<>();
		if (labels != null) {
			for (String label : labels) {
				lines.add(BillUtils.concatObjects(label, ':', BillUtils.nullToEmpty(bundle.getString(label))));
			}
		}
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionVisible = false;
		filterVisible = false;
		titleText = "商品详情";

		listView = (ListView) findViewById(R.id.listView);
		bindGoodsInfo();
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.gooddetail);
	}
}
