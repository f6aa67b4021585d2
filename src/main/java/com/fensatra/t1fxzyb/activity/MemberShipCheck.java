/*
 * Lets the user pick a membership card by number, holder or phone, checks it with a server
 * request, and on success opens MemberShipResult, passing its chosen result back to the caller.
 * Confirm requires at least one filled field, sends request 305, and on result code 1 starts
 * MemberShipResult with the inputs and order context from this screen's extras. A returned
 * RESULT_OK with extras is forwarded to the caller with result code 300 and this screen closes.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.DialogUtils;

import data.DataCallback;

import java.util.List;
import java.util.Map;

public class MemberShipCheck extends BaseActivity implements View.OnClickListener {

	private EditText cardNoInput;
	private EditText cardHostInput;
	private EditText telInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titleText = "会员卡选择";
		actionVisible = false;

		bindViews();
	}

	private void bindViews() {
		cardNoInput = (EditText) findViewById(R.id.cardno);
		cardHostInput = (EditText) findViewById(R.id.cardhost);
		telInput = (EditText) findViewById(R.id.telphone);
		Button confirmButton = (Button) findViewById(R.id.confirm);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cancel) {
			finish();
		} else if (id == R.id.confirm) {
			// Blocks the request only when all three fields are empty; any one filled field is
			// enough.
			if (cardNoInput.length() == 0 && cardHostInput.length() == 0
					&& telInput.length() == 0) {
				DialogUtils.showToast(this, "必须输入卡号，持卡人，手机号中的其中一项");
			} else {
				// Sends only the card number, the "departid" extra (default 0) and the user id;
				// holder and phone reach only the next screen.
				presenter.request(new DataCallback() {

					@SuppressWarnings("unchecked")
					@Override
					public void onDataLoaded(List dataList,
							String[] columnKeys, boolean cancelled) {
						// Reads the first returned row's "结果编码": 1 opens the result screen, -1
						// shows the row's "结果信息" as a toast, and any other code does nothing.
						if (!cancelled) {
							if (AppUtils.toInt(((Map<String, Object>) dataList
									.get(0)).get("结果编码")) == 1) {
								Intent intent = new Intent(MemberShipCheck.this,
										MemberShipResult.class);
								intent.putExtra("unit", "");
								intent.putExtra(
										"cardno",
										cardNoInput.getText()
												.toString());
								intent.putExtra(
										"cardhost",
										cardHostInput.getText()
												.toString());
								intent.putExtra(
										"telphone",
										telInput.getText()
												.toString());
								// Also passes on the order context from this screen's own extras,
								// with defaults of 0 for department and 1 for order type.
								intent.putExtra("ischoose", true);
								intent.putExtra("departid", getIntent()
										.getIntExtra("departid", 0));
								intent.putExtra("orderdate", getIntent()
										.getStringExtra("orderdate"));
								intent.putExtra("ordertypeid", getIntent()
										.getIntExtra("ordertypeid", 1));
								// Request code 0; the reply comes back through onResultReceived.
								startActivityWithResult(intent, 0);
							} else if (AppUtils.toInt(((Map<String, Object>) dataList
									.get(0)).get("结果编码")) == -1) {
								DialogUtils.showToast(
										MemberShipCheck.this,
										(String) ((Map<String, Object>) dataList
												.get(0)).get("结果信息"));
							}
						}
					}
					@Override
					public void onError(String msg, Exception e) {
						DialogUtils.showToast(MemberShipCheck.this, msg);
					}
				}, 305,
						cardNoInput.getText()
								.toString(), getIntent().getIntExtra(
								"departid", 0), BaseApplication.getUserID());
			}
		}

	}

	@Override
	protected void onResultReceived(int requestCode, int resultCode, Intent data) {
		super.onResultReceived(requestCode, resultCode, data);

		// Forwarded only when the result is OK and carries extras; otherwise this screen stays
		// open.
		if (resultCode == RESULT_OK) {
			if (data.getExtras() != null) {
				setResult(300, data);
				finish();
			}
		}
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_membership_check);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
}
