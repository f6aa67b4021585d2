/*
 * Edits the default values used when a new order is opened: handler, department, customer,
 * supplier, inbound and outbound warehouse, and paying and receiving accounts. initViews reads the
 * JSON object stored under "defultset" in shared preferences into defaultSet and shows each stored
 * name, or "请选择" when it is empty. Tapping a field opens a chooser, and onResultReceived merges
 * the chosen record's name, id and related fields into defaultSet. Nothing is written back until
 * onDestroy, which saves the whole object as one string, so defaultSet is the only state carried
 * between these steps.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ListParcelable;
import app.util.PrefsHelper;

import org.json.JSONException;

public class DefultOrderSet extends BaseActivity implements View.OnClickListener
{
	/**
	 * Obtained in initViews and used again in onDestroy to write the defaults back.
	 */
	private android.content.SharedPreferences prefs;
	/**
	 * Stays null when nothing was stored and no choice or reset has happened yet; onDestroy then
	 * writes nothing.
	 */
	private org.json.JSONObject defaultSet;

	//初始化视图
	private void initViews()
	{
		//初始化控件
		handinView=(TextView)this.findViewById(R.id.handin);
		departView=(TextView)this.findViewById(R.id.depart);
		customerView=(TextView)this.findViewById(R.id.customertext);
		purchaseView=(TextView)this.findViewById(R.id.puchasetext);
		inStoreView=(TextView)this.findViewById(R.id.comestock);
		outStoreView=(TextView)this.findViewById(R.id.outstoretext);
		payAccountView=(TextView)this.findViewById(R.id.payaccounttext);
		incomeAccountView=(TextView)this.findViewById(R.id.incomeacctext);
		//监听
		this.findViewById(R.id.reset).setOnClickListener(this);
		handinView.setOnClickListener(this);
		departView.setOnClickListener(this);
		customerView.setOnClickListener(this);
		purchaseView.setOnClickListener(this);
		inStoreView.setOnClickListener(this);
		outStoreView.setOnClickListener(this);
		incomeAccountView.setOnClickListener(this);
		payAccountView.setOnClickListener(this);
		//初始化默认分类信息
		prefs = PrefsHelper.getPrefs(this);String json=prefs.getString("defultset",null);
		// With no stored string the views keep their layout text. Each key is shown only if
		// present, and a present but empty value shows "请选择".
		if(!TextUtils.isEmpty(json)) try
		{
			// A malformed stored string throws JSONException, which is caught below, so the views
			// after the failing step keep their layout text.
			this.defaultSet =new org.json.JSONObject(new org.json.JSONTokener(json));
			//初始化默认分类信息，如果默认值为空，则显示“请选择”
			if (this.defaultSet.has("payaccount")) 
				this.payAccountView.setText(
						BillUtils.isEmptyValue(this.defaultSet.getString("payaccount")) ? "请选择" : this.defaultSet.getString("payaccount")
						);
			if(this.defaultSet.has("inaccount")) 
				this.incomeAccountView.setText(
						BillUtils.isEmptyValue(this.defaultSet.getString("inaccount")) ? "请选择" : this.defaultSet.getString("inaccount")
						);
			if(this.defaultSet.has("instore")) 
				this.inStoreView.setText(
						BillUtils.isEmptyValue(this.defaultSet.getString("instore"))? "请选择" : this.defaultSet.getString("instore")
						);
			if(this.defaultSet.has("outstore"))
				this.outStoreView.setText(
						BillUtils.isEmptyValue(this.defaultSet.getString("outstore"))? "请选择" : this.defaultSet.getString("outstore")				
						);
			if(this.defaultSet.has("handin")) this.handinView.setText(BillUtils.isEmptyValue(this.defaultSet.getString("handin"))? "请选择" :this.defaultSet.getString("handin"));
			// A stored department named "其他部门" is also shown as the "请选择" placeholder.
			if(this.defaultSet.has("depart")) 
				this.departView.setText(
						BillUtils.isEmptyValue(this.defaultSet.getString("depart")) ? "请选择" : this.defaultSet.getString("depart").replace("其他部门", "请选择")
						);
			if(this.defaultSet.has("customer")) 
				this.customerView.setText(
						BillUtils.isEmptyValue(this.defaultSet.getString("customer")) ? "请选择"  : this.defaultSet.getString("customer")
						);
			if(this.defaultSet.has("purchase")) 
				this.purchaseView.setText(
						BillUtils.isEmptyValue(this.defaultSet.getString("purchase")) ? "请选择"  : this.defaultSet.getString("purchase")
						);
		}
		catch(JSONException e){e.printStackTrace();}
	}

	private TextView handinView,departView,customerView,purchaseView,inStoreView,outStoreView;
	private TextView payAccountView,incomeAccountView;
	@Override
	public void onClick(View v) {
		// Targets that share a chooser are told apart later by request code: 2 customer and 3
		// supplier, 4 inbound and 5 outbound warehouse, 6 paying and 7 receiving account. Handler
		// and department both use 0 because onResultReceived separates them by result code.
		Intent intent;int id=v.getId();
		if(id==R.id.reset)
		{
			//清空默认值
			this.defaultSet=new org.json.JSONObject();
			//ui
			this.payAccountView.setText("请选择");
			this.incomeAccountView.setText("请选择");
			this.inStoreView.setText("请选择");
			this.outStoreView.setText("请选择");
			this.customerView.setText("请选择");
			this.purchaseView.setText("请选择");
			this.handinView.setText("请选择");
			this.departView.setText("请选择");
		}		
		else if(id==R.id.handin)
		{
			intent = new Intent(DefultOrderSet.this, EDchoiceActivility.class);
			// onResultReceived handles result codes 63, 64 and 62, the same numbers sent here and
			// below as callno.
			intent.putExtra("callno", 63);
			intent.putExtra("title", "职员选择列表");
			intent.putExtra("includestop", 0);
			this.startActivityWithResult(intent, 0);
		}
		else if(id==R.id.depart)
		{
			intent = new Intent(this, EDchoiceActivility.class);
			intent.putExtra("callno", 64);
			intent.putExtra("title", "部门选择列表");
			intent.putExtra("includestop", 0);
			this.startActivityWithResult(intent, 0);
		}
		else if(id==R.id.customertext)
		{
			intent = new Intent(this, CustomerManage.class);
			intent.putExtra("choice", true);
			intent.putExtra("title", "客户列表");
			// Customer type 3 here; the supplier chooser below sends 4.
			intent.putExtra("custtype", 3);
			intent.putExtra("includestop", 0);
			this.startActivityWithResult(intent, 2);
		}
		else if(id==R.id.puchasetext)
		{
			intent = new Intent(this, CustomerManage.class);
			intent.putExtra("choice", true);
			intent.putExtra("title", "往来单位列表");
			intent.putExtra("custtype", 4);
			intent.putExtra("includestop", 0);
			this.startActivityWithResult(intent, 3);
		}
		else if(id==R.id.comestock)
		{
			// 选择仓库
			intent = new Intent(this, EDchoiceActivility.class);
			intent.putExtra("callno", 62);
			intent.putExtra("title", "入库仓库选择");
			intent.putExtra("includestop", 0);
			this.startActivityWithResult(intent, 4);
		}
		else if(id==R.id.outstoretext)
		{
			// 选择仓库
			intent = new Intent(this, EDchoiceActivility.class);
			intent.putExtra("callno", 62);
			intent.putExtra("title", "出库仓库选择");
			intent.putExtra("includestop", 0);
			this.startActivityWithResult(intent, 5);
		}
		else if(id==R.id.payaccounttext)
		{
			intent = new Intent(this, AccountChoose.class);
			// The paying account sends order type 100 with payorin 1; the receiving account below
			// sends 101 with 0.
			intent.putExtra("ordertypeid", 100);intent.putExtra("partnerid", 0);intent.putExtra("payorin", 1);
			this.startActivityWithResult(intent, 6);
		}
		else if(id==R.id.incomeacctext)
		{
			intent = new Intent(this, AccountChoose.class);
			intent.putExtra("ordertypeid", 101);intent.putExtra("partnerid", 0);intent.putExtra("payorin", 0);
			this.startActivityWithResult(intent, 7);
		}
	}
	@Override
	protected void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		//赋值
		this.titleText="开单默认";
		this.actionVisible=false;
		this.titleClickable=false;
		// Loads the stored defaults into the views once, when the activity is created.
		this.initViews();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		//保存数据
		SharedPreferences.Editor editor=prefs.edit();
		// Edits persist only here, when the screen is destroyed. apply() schedules the write
		// without waiting for it to finish.
		if(this.defaultSet!=null) editor.putString("defultset", this.defaultSet.toString());
		editor.apply();  	
	}

	@Override
	protected void onResultReceived(int requestCode, int resultCode, android.content.Intent data)
	{
		super.onResultReceived(requestCode, resultCode, data);
		//初始化默认分类信息
		if(this.defaultSet==null) this.defaultSet=new org.json.JSONObject();
		// Results that carry no intent or no extras, such as a cancelled chooser, change nothing.
		if(data==null) return;android.os.Bundle bundle=data.getExtras();if(bundle==null) return;
		switch(resultCode)
		{
		case 1:
			//往来单位，客户名称
			try
			{
				// Any request code other than 2 is treated as the supplier.
				if(requestCode==2)
				{
					this.defaultSet.put("customer", bundle.getString("名称"));
					this.defaultSet.put("customerid", bundle.getString("往来单位ID"));
					this.defaultSet.put("customercode", bundle.getString("往来单位编码"));
					this.defaultSet.put("settleid", bundle.getString("结算单位ID"));
					this.defaultSet.put("settle", bundle.getString("结算单位名称"));
					this.customerView.setText(bundle.getString("名称"));
					// The contact address falls back to "" when the record has none.
					this.defaultSet.put("customeradd", bundle.getString("联系人地址", ""));
				}
				else
				{
					this.defaultSet.put("purchase", bundle.getString("名称"));
					this.defaultSet.put("purchaseid", bundle.getString("往来单位ID"));
					this.defaultSet.put("purchasecode", bundle.getString("往来单位编码"));
					this.purchaseView.setText(bundle.getString("名称"));
					this.defaultSet.put("purchaseadd", bundle.getString("联系人地址", ""));
				}
			}
			catch(JSONException e){e.printStackTrace();}
			break;
		case 63:
			//经手人列表
			try
			{
				this.defaultSet.put("handin", bundle.getString("职员信息"));
				this.defaultSet.put("handinid", bundle.getString("职员ID"));
				this.defaultSet.put("phone", bundle.getString("联系电话"));
				this.defaultSet.put("tel", bundle.getString("手机号"));
				this.handinView.setText(bundle.getString("职员信息"));
				// The employee's department is copied only when its ID parses to a number above 0.
				// For example, "0" leaves the current department as it is.
				if(AppUtils.toInt(bundle.getString("部门ID"))>0)
				{
					this.defaultSet.put("depart", bundle.getString("部门名称"));
					this.defaultSet.put("departid", bundle.getString("部门ID"));
					this.departView.setText(bundle.getString("部门名称"));
				}
			}
			catch(JSONException e){e.printStackTrace();}
			break;
		case 64:
			//部门列表
			try
			{
				this.defaultSet.put("depart", bundle.getString("部门名称"));
				// The department id comes from "s_ID" here, while the employee result above uses
				// "部门ID".
				this.defaultSet.put("departid", bundle.getString("s_ID"));
				this.departView.setText(bundle.getString("部门名称"));
			}
			catch(JSONException e){e.printStackTrace();}
			break;
		case 62:
			//仓库列表
			try
			{
				// Request code 4 fills the inbound warehouse; any other code fills the outbound
				// one.
				if(requestCode==4)
				{
					this.defaultSet.put("instore", bundle.getString("名称"));
					this.defaultSet.put("instoreid", bundle.getString("仓库ID"));
					// The location-management flag is kept as a boolean so order entry can read it
					// without parsing.
					this.defaultSet.put("in_hw", AppUtils.toBoolean(bundle.get("货位管理")));
					this.inStoreView.setText(bundle.getString("名称"));
				}
				else
				{
					this.defaultSet.put("outstore", bundle.getString("名称"));
					this.defaultSet.put("outstoreid", bundle.getString("仓库ID"));
					this.defaultSet.put("out_hw",AppUtils.toBoolean(bundle.get("货位管理")));					
					this.outStoreView.setText(bundle.getString("名称"));
				}
			}
			catch(JSONException e){e.printStackTrace();}
			break;
		case 75:
			//账户
			try
			{
				ListParcelable list=data.getParcelableExtra("accounts");
				// An empty list leaves the switch, so nothing is stored.
				if(BillUtils.isEmptyValue(list)) break;
				//只取第一个账户
				@SuppressWarnings("unchecked")
				java.util.Map<String,Object> p=(java.util.Map<String,Object>)list.getList().get(0);
				// Request code 6 sets the paying account; any other code sets the receiving
				// account.
				if(requestCode==6)
				{
					this.defaultSet.put("payaccount", p.get("账户名称"));
					this.defaultSet.put("payaccountid", p.get("账户ID"));
					this.payAccountView.setText((CharSequence)p.get("账户名称"));
				}
				else
				{
					this.defaultSet.put("inaccount", p.get("账户名称"));
					this.defaultSet.put("inaccountid", p.get("账户ID"));
					this.incomeAccountView.setText((CharSequence)p.get("账户名称"));
				}
			}
			catch(JSONException e){e.printStackTrace();}
			break;
		}
	}
	@Override
	protected void setContentLayout() {
		// Layout that holds every view looked up in initViews.
		this.setContentView(R.layout.defult_order);
		
	}
	@Override
	protected void initToolbar() {
		// The layout must already be set before this lookup runs.
		this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
	}
}
