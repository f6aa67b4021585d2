/*
 * Shows the delivery addresses of the partner id passed in the intent, loaded through the
 * presenter as list type 107 in pages of 20. Tapping a row returns every field of that address as
 * string extras with result code 107. Tapping the header runs loadData again.
 */
package com.fensatra.t1fxzyb.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import adapter.BaseListAdapter;

import com.fensatra.lite.R;

import app.util.BillUtils;

import java.util.List;

public class DeliveryAddChoose extends SearchMenuActivity 
{
    /**
     * Comes from the "partnerid" extra; 0 when absent.
     */
    private int partnerId = 0;
    /**
     * Page requested by loadData. It grows only after a load that is not the first.
     */
    private int pageIndex = 1;
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        //参数
        this.partnerId = this.getIntent().getIntExtra("partnerid", 0);
        this.titleText = "收货地址列表";this.searchPartVisible = false;this.drawerEnabled=false;
        this.actionVisible=false;this.pullRefreshEnabled=false;this.pullLoadEnabled=true;
    }

    @Override
    protected void onListItemClick(int position)
    {
        super.onListItemClick(position);
        @SuppressWarnings("unchecked")
        java.util.Map<String,String> p=(java.util.Map<String,String>) adapter.getItem(position);
        if(p==null) return;
        //把选中地址的全部字段作为结果返回
        android.content.Intent intent=new android.content.Intent();
        // Each key becomes an extra of the same name, so the caller reads the address by its
        // Chinese field names.
        for(java.util.Map.Entry<String, String> item:p.entrySet()) intent.putExtra(item.getKey(), item.getValue());
        this.setResult(107,intent);finish();
    }

    @Override
    protected void onHeaderClick()
    {
        super.onHeaderClick();
        //刷新数据
        this.loadData();
    }

    private BaseListAdapter adapter;
    @Override
    public void initViews() {
        this.listView.setPadding(0, 0, 0, 0);
        // Semi-transparent light grey divider.
        this.listView.setDivider(new ColorDrawable(0x88cccccc));
        // One density-independent pixel, for example 2 px at density 2.0.
        this.listView.setDividerHeight((int)getResources().getDisplayMetrics().density);
        this.adapter=new BaseListAdapter(this)
        {
            @Override
            public int getItemLayoutId() {
                return R.layout.adapter_deliveryadd;
            }
            @SuppressWarnings("unchecked")
            @Override
            public void bindViewHolder(ViewHolder holder, int position) 
            {
                java.util.Map<String, String> p=(java.util.Map<String, String>)this.getItem(position);
                if(p==null) return;
                TextView deliveryName=(TextView)holder.findView(R.id.deliveryname);
                TextView deliveryAddress=(TextView)holder.findView(R.id.deliveryadd);
                TextView deliveryTel=(TextView)holder.findView(R.id.deliverytel);
                TextView deliveryPhone=(TextView)holder.findView(R.id.deliveryphone);
                // Each line is built from a label, a colon and the field value.
                deliveryName.setText(BillUtils.concatObjects("联系人",':',p.get("联系人")));
                deliveryAddress.setText(BillUtils.concatObjects("地址",':',p.get("地址")));
                deliveryTel.setText(BillUtils.concatObjects("手机",':',p.get("手机")));
                deliveryPhone.setText(BillUtils.concatObjects("联系电话",':',p.get("联系电话")));
            }
        };
        this.listView.setAdapter(adapter);
        //加载数据
        this.loadData();
    }

    @Override
    public void onDataLoaded(List items, String[] itemStatuses, boolean firsttime) 
    {
        super.onDataLoaded(items, itemStatuses, firsttime);
        // Only loads after the first are appended here, and each one moves pageIndex to the next
        // page.
        if(!firsttime)
        {    
            this.adapter.addAll(items);
            this.pageIndex++;
        }
    }

    private void loadData() {
        // 加载数据
        this.presenter.loadList(this, 107, 20, this.pageIndex,this.partnerId,this.getIntent().getIntExtra("vipNo",0));
    }
}
