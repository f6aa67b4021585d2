/*
 * Shows one member's details, reading from the intent extras a "keyword" string array whose
 * entries act both as the displayed labels and as keys into the same bundle for each value.
 * onCreate looks up all the text views before binding, because bindMemberInfo writes into those
 * fields.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;

public class MemberDetail extends BaseActivity {
	private TextView memberNameView;
	private TextView birthdayView;
	private TextView addressView;
	private TextView telView;
	private TextView emailView;
	private TextView cardTypeView;
	private TextView creditView;
	private TextView discountView;
	private TextView totalCreditView;
	private TextView availableMoneyView;
	private TextView overdrawView;
	private TextView consumeTimesView;
	private TextView consumeMoneyView;

	private void bindMemberInfo() {
		Bundle bundle = getIntent().getExtras();
		String[] keywords = null;
		if (bundle != null) {
			keywords = bundle.getStringArray("keyword");
		}
		// Requires at least 13 entries; with fewer, or with no extras, every view keeps its layout
		// text. The order is not one to one with the views: card type uses entry 0, discount entry
		// 6 and credit entry 7.
		if (keywords != null && keywords.length >= 13) {
			memberNameView.setText(BillUtils.concatObjects(keywords[1], ':',
					bundle.getString(keywords[1])));
			birthdayView.setText(BillUtils.concatObjects(keywords[2], ':',
					bundle.getString(keywords[2])));
			addressView.setText(BillUtils.concatObjects(keywords[3], ':',
					bundle.getString(keywords[3])));
			telView.setText(BillUtils.concatObjects(keywords[4], ':',
					bundle.getString(keywords[4])));
			emailView.setText(BillUtils.concatObjects(keywords[5], ':',
					bundle.getString(keywords[5])));
			cardTypeView.setText(BillUtils.concatObjects(keywords[0], ':',
					bundle.getString(keywords[0])));
			creditView.setText(BillUtils.concatObjects(keywords[7], ':',
					bundle.getString(keywords[7])));
			discountView.setText(BillUtils.concatObjects(keywords[6], ':',
					bundle.getString(keywords[6])));
			totalCreditView.setText(BillUtils.concatObjects(keywords[8], ':',
					bundle.getString(keywords[8])));
			// Only entries 9, 10 and 12 pass through AppUtils.formatAmount; the other values are
			// shown as stored.
			availableMoneyView.setText(BillUtils.concatObjects(keywords[9], ':',
					AppUtils.formatAmount(bundle.getString(keywords[9]))));
			overdrawView.setText(BillUtils.concatObjects(keywords[10], ':',
					AppUtils.formatAmount(bundle.getString(keywords[10]))));
			consumeTimesView.setText(BillUtils.concatObjects(keywords[11], ':',
					bundle.getString(keywords[11])));
			consumeMoneyView.setText(BillUtils.concatObjects(keywords[12], ':',
					AppUtils.formatAmount(bundle.getString(keywords[12]))));
		}
	}

	private void findViews() {
		memberNameView = (TextView) findViewById(R.id.membername);
		birthdayView = (TextView) findViewById(R.id.birthday);
		addressView = (TextView) findViewById(R.id.address);
		telView = (TextView) findViewById(R.id.tel);
		emailView = (TextView) findViewById(R.id.email);
		cardTypeView = (TextView) findViewById(R.id.cardtype);
		creditView = (TextView) findViewById(R.id.credit);
		discountView = (TextView) findViewById(R.id.discount);
		totalCreditView = (TextView) findViewById(R.id.totalcredit);
		availableMoneyView = (TextView) findViewById(R.id.availablemoney);
		overdrawView = (TextView) findViewById(R.id.overdraw);
		consumeTimesView = (TextView) findViewById(R.id.consumetimes);
		consumeMoneyView = (TextView) findViewById(R.id.consumemoney);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionVisible = false;
		filterVisible = false;
		titleText = "会员信息详情";

		// Views must be found first, since binding dereferences them.
		findViews();
		bindMemberInfo();
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.memberdetail);
	}
}
