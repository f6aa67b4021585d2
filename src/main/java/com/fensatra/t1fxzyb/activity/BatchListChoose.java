/*
 * Lets the user pick batches of one goods item and returns them to the calling activity. onCreate
 * reads the goods, store, ss_ID and ordertypeid extras and requests page 1; onDataLoaded appends
 * rows to the list adapter. Each row's checkbox, quantity field and plus/minus buttons write
 * "choice" and "数量" back into that row's map. A permission load decides cost-price visibility and
 * whether quantities may be edited. The check action merges the chosen rows over the goods map and
 * sets result 9, back sets result 9 without a selection, and the menu's category nodes set the
 * ssId that filters the list.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Selection;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import adapter.BaseListAdapter;

import data.DataCallback;
import app.order.TreeNode;
import app.order.ViewUtilsKt;
import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ListParcelable;
import app.util.MapParcelable;

import com.fensatra.lite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchListChoose extends  SearchMenuActivity {

    /**
     * Goods row passed in the item extra. It stays null when that extra is not a MapParcelable,
     * and it is the base map each selected batch is merged over.
     */
    private Map goodsInfo;
    private int goodsId;
    private int storeId;
    private final int pageSize=20;
    /**
     * Page number sent with each request; onDataLoaded advances it and resetSearch sets it back to
     * 1.
     */
    private int page=1;
    /**
     * Filter taken first from the ss_ID extra, later from the chosen category node's 编号.
     */
    private int ssId=0;
    private int orderTypeId=1;
    private boolean isSpecialOrderType=false;
    private BaseListAdapter listAdapter;
    /**
     * Set from the 允许修改数量 permission once it loads; rows bound before then keep their inputs
     * disabled until they are rebound.
     */
    private boolean allowModifyQty=false;
    private  void openGoodsDetail(View view){
        Intent intent =new Intent(this,GoodsDescription.class);
        intent.putExtra("goodsid",goodsId);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.searchPartVisible=false;
        this.filterVisible=false;
        this.pullLoadEnabled=true;
        this.pullRefreshEnabled=false;
        this.actionVisible=true;
        this.drawerEnabled=true;
        this.actionIconRes=R.drawable.ic_baseline_check_32_white;
        goodsId=getIntent().getIntExtra("goodsid",0);
        storeId=getIntent().getIntExtra("storeid",0);
        ssId=getIntent().getIntExtra("ss_ID",0);
        orderTypeId=getIntent().getIntExtra("ordertypeid",1);
        // Order type 1002 turns on the add-batch button and the special result lists on save and
        // back.
        isSpecialOrderType=orderTypeId==1002;
        Parcelable parcelable=getIntent().getParcelableExtra("item");
        if(parcelable instanceof MapParcelable){
            MapParcelable mapParcelable=(MapParcelable)parcelable;
            goodsInfo=mapParcelable.getMap();
            titleText=(String) goodsInfo.get("名称")+"批次选择";
            // Tapping the title opens the goods description only when goods data arrived.
            findViewById(R.id.title).setOnClickListener(this::openGoodsDetail);
        }else {
            titleText="批次选择";
        }
        requestData();
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        saveSelection();
        finish();
    }

    private  void addNewItem(Map newItem){
        if(null!=newItem){
            // Marks the row from the batch dialog with new = 1 before appending it.
            newItem.put("new","1");
            listAdapter.addItem(newItem);
        }
    }
    private void onAddBatchClick(View view){
        String unit=(String)goodsInfo.get("保质期单位");
        // A missing shelf-life unit defaults to 天, so the dialog's shelf-life text always carries
        // a unit.
        if(BillUtils.isEmptyValue(unit)){
            unit="天";
        }
        DialogUtils.showBatchDialog(this,"","","","",(String) goodsInfo.get("保质期")+""+unit,goodsInfo,this::addNewItem);
    }
    @Override
    public void initViews() {
        listAdapter=new BaseListAdapter(this) {
            @Override
            public int getItemLayoutId() {
                return R.layout.batchinfoitem;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                Map itemData=(Map) this.getItem(position);
                if(null==itemData){
                    return;
                }
                TextView tbatchinfoid=(TextView)holder.findView(R.id.batchinfoid);
                TextView tOuttime=(TextView)holder.findView(R.id.outtime);
                TextView tshelflifetime=(TextView)holder.findView(R.id.shelflifetime);
                TextView tshelflife=(TextView)holder.findView(R.id.shelflife);
                CheckBox checkBox=(CheckBox) holder.findView(R.id.checkBox);
                TextView tavailable=(TextView)holder.findView(R.id.available);
                TextView tstocknumber=(TextView)holder.findView(R.id.stock_number);
                View layout=holder.findView(R.id.layout);
                TextView tTrayName=(TextView) holder.findView(R.id.tray_name);
                TextView TCostPrice=(TextView) holder.findView(R.id.cost_price);
                EditText et_number=(EditText)holder.findView(R.id.number);
                ImageButton addbtn=(ImageButton)holder.findView(R.id.add);
                ImageButton minusbtn=(ImageButton)holder.findView(R.id.minus);
                tbatchinfoid.setText(BillUtils.concatObjects("批号",':',itemData.get("批号")));
                tOuttime.setText(BillUtils.concatObjects("出厂日期",':',itemData.get("出厂日期")));
                tshelflifetime.setText(BillUtils.concatObjects("保质期截止日期",':',itemData.get("保质期截止日期")));
                tshelflife.setText(BillUtils.concatObjects("有效天数",':',itemData.get("有效天数")));
                tTrayName.setText(BillUtils.concatObjects("货位名称",':',itemData.get("货位名称")));
                // Cost price is shown only when the adapter is in multi-select mode, which
                // onPermissionLoaded turns on from the two view permissions; otherwise *** is
                // shown.
                TCostPrice.setText(BillUtils.concatObjects("成本价",':',this.isMultiSelect()? AppUtils.formatAmountScale(itemData.get("成本价"), BillUtils.priceScale) :"***"));
                tavailable.setVisibility(View.GONE);
                et_number.setEnabled(allowModifyQty);
                addbtn.setEnabled(allowModifyQty);
                minusbtn.setEnabled(allowModifyQty);
                if(this.isCompact()){
                    tavailable.setText(BillUtils.concatObjects("可用数量:", AppUtils.formatAmountScale(itemData.get("可用数量"), BillUtils.amountScale)));
                }else {
                    tavailable.setText(BillUtils.concatObjects("可用数量",':',"***"));
                }
                if(this.isShowStock()){
                    tstocknumber.setText(BillUtils.concatObjects("实际数量",':',AppUtils.formatAmountScale(itemData.get("实际数量"), BillUtils.amountScale)));
                }else {
                    tstocknumber.setText(BillUtils.concatObjects("实际数量",':',"***"));
                }
                et_number.setText(AppUtils.formatAmountScale(itemData.get("数量"), BillUtils.amountScale));
                // The quantity is committed to the row only when the field loses focus with text
                // that differs from its formatted form. choice then becomes whether the value is
                // above zero, and the field is rewritten formatted. With focus, or with already
                // formatted text, it only selects the whole text when the cursor is neither at the
                // end nor at the start.
                View.OnFocusChangeListener qtyChanged=(v,hasFocus)->{
                    final EditText editText= (EditText) v;
                    String value=editText.getText().toString();
                    double dv=AppUtils.toBigDecimal(value).doubleValue();
                    String formatted=AppUtils.formatAmountScale(dv, BillUtils.amountScale);
                    if(hasFocus||value.equals(formatted)){
                        if(Selection.getSelectionEnd(editText.getText())!=value.length()&&Selection.getSelectionStart(editText.getText())!=0){
                            ViewUtilsKt.focusInputAndSelectAll(editText);
                        }
                    }else {
                        itemData.put("choice",Boolean.toString(dv>0));
                        itemData.put("数量",AppUtils.formatAmountScale(formatted,BillUtils.amountScale));
                        checkBox.setChecked(dv>0);
                        et_number.setText((String) itemData.get("数量"));
                    }
                };
                et_number.setOnFocusChangeListener(qtyChanged);
                View.OnClickListener rowClick=(v)->{
                    // Toggles choice. Unchecking a row also empties its field and forces the
                    // commit path, so 数量 and the checkbox follow.
                    boolean flag=AppUtils.toBoolean(itemData.get("choice"));
                    itemData.put("choice",Boolean.toString(!flag));
                    checkBox.setChecked(!flag);
                    if(flag){
                        et_number.setText("");
                        qtyChanged.onFocusChange(et_number,false);
                    }
                };
                addbtn.setOnClickListener((v)->{
                    // Any typed value is committed first, so the increment starts from the stored
                    // 数量; for example, 2 becomes 3 and the row is checked. The final call with
                    // focus true only reselects the text.
                    qtyChanged.onFocusChange(et_number,false);
                    double dv=AppUtils.toBigDecimal(itemData.get("数量")).doubleValue()+1;
                    itemData.put("数量",AppUtils.formatAmountScale(dv,BillUtils.amountScale));
                    checkBox.setChecked(dv>0);
                    itemData.put("choice",Boolean.toString(dv>0));
                    et_number.setText((String) itemData.get("数量"));
                    qtyChanged.onFocusChange(et_number,true);
                });
                minusbtn.setOnClickListener((v)->{
                    qtyChanged.onFocusChange(et_number,false);
                    double dv=AppUtils.toBigDecimal(itemData.get("数量")).doubleValue()-1;
                    // Going down to zero or below clears 数量 instead of storing 0; for example, 1
                    // becomes empty and the row is unchecked.
                    if(dv>0){
                        itemData.put("数量",AppUtils.formatAmountScale(dv,BillUtils.amountScale));
                    }else {
                        itemData.put("数量","");
                    }
                    checkBox.setChecked(dv>0);
                    itemData.put("choice",Boolean.toString(dv>0));
                    et_number.setText((String) itemData.get("数量"));
                    qtyChanged.onFocusChange(et_number,true);
                });
                checkBox.setOnClickListener(rowClick);
                layout.setOnClickListener(rowClick);
            }
        };
        listView.setAdapter(listAdapter);
        if(isSpecialOrderType){
            TextView textView=(TextView)findViewById(R.id.totalcount);
            textView.setText("新增批次");
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            float dp= this.getResources().getDisplayMetrics().density;
            // 45 dp converted to pixels; for example, density 2.0 gives 90 px.
            textView.setHeight((int)(dp*45));
            textView.setBackgroundResource(R.drawable.loginbtn);
            textView.setVisibility(View.VISIBLE);
            textView.setOnClickListener(this::onAddBatchClick);
        }
        BillLoader billLoader=new BillLoader(this,"ordergoods");
        // Permissions for ordergoods arrive through the onPermissionLoaded callback.
        billLoader.load(this::onPermissionLoaded);
    }
    private void onPermissionLoaded(BillLoader.PermissionMap permissionMap){
        listAdapter.setMultiSelect(permissionMap.get("查看金额权限")&&permissionMap.get("查看成本权限"));
        allowModifyQty=permissionMap.get("允许修改数量");
    }
    private void requestData(){
        // The list is positional: after the leading 90 come goodsId, storeId, server date, user
        // ID, page size, page, the unit ID from goodsInfo's 单位ID (converted from null when
        // goodsInfo is absent), ssId and orderTypeId.
        List params=new ArrayList();
        params.add(90);
        params.add(goodsId);
        params.add(storeId);
        params.add(BaseApplication.getServerDate());
        params.add(BaseApplication.getUserID());
        params.add(pageSize);
        params.add(page);
        params.add(AppUtils.toInt(null==goodsInfo?null:goodsInfo.get("单位ID")));
        params.add(ssId);
        params.add(orderTypeId);
        presenter.requestList(this,params);
    }
    @Override
    public void onDataLoaded(List rows, String[] keys, boolean hasMore) {
        super.onDataLoaded(rows, keys, hasMore);
        if(!hasMore){
            page++;
            for (Object row : rows) {
                Map map=(Map) row;
                map.put("ischoose","false");
                listAdapter.addItem(map);
            }
        }
    }
    @Override
    protected void onCategoryExpand(TreeNode node) {
        super.onCategoryExpand(node);
        menuAdapter.setColumnWidth(113);
        // Children of the expanded node are fetched with the store and goods IDs, turned into
        // TreeNodes and attached, and the returned keys become the menu labels. Errors only show a
        // toast.
        presenter.loadData(new DataCallback() {
            @Override
            public void onDataLoaded(List rows, String[] keys, boolean hasMore) {
                menuAdapter.setLabels(keys);
                List children=new ArrayList();
                for (Object row : rows) {
                    children.add(new TreeNode((Map) row));
                }
                node.setChildren(children);
            }
            @Override
            public void onError(String msg, Exception error) {
                DialogUtils.showToast(BatchListChoose.this,msg);
            }
        },113,20,0,storeId,goodsId,"",1);
    }
    /**
     * 保存选择
     */
    private void saveSelection(){
        List batchList=new ArrayList();
        for (Object item : listAdapter.getItems()) {
            Map selectedItem=(Map) item;
            if(AppUtils.toBoolean(selectedItem.get("choice"))){
                // Batch fields overwrite goods fields with the same key; ListID is dropped and
                // 库存数量 is taken from the batch's 实际数量.
                Map map=new HashMap(goodsInfo);
                map.putAll(selectedItem);
                map.remove("ListID");
                map.put("库存数量",map.get("实际数量"));
                batchList.add(map);
            }
        }
        // For order type 1002 with nothing chosen, the goods map itself is returned as the only
        // entry.
        if(batchList.isEmpty()&&getIntent().getIntExtra("ordertypeid",1)==1002){
            batchList.add(goodsInfo);
        }
        Intent data=new Intent();
        // With no selection and another order type, the result carries no selectedList extra, only
        // id 9.
        if(batchList.size()>0){
            data.putExtra("selectedList",new ListParcelable(batchList));
        }
        data.putExtra("id",9);
        // The save path clears the cached bundle, while onBackPressed fills it with its own
        // extras.
        BillUtils.cachedBundle = null;
        setResult(9,data);
    }
    @Override
    public void onBackPressed() {
        Intent data=new Intent();
        // Back returns an empty selectedList only for order type 1002; other types get just id 9.
        if(getIntent().getIntExtra("ordertypeid",1)==1002){
            List list=new ArrayList();
            data.putExtra("selectedList",new ListParcelable(list));
        }
        data.putExtra("id",9);
        setResult(9,data);
        BillUtils.cachedBundle = data.getExtras();
        super.onBackPressed();
    }

    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();
        // Requests the current page again with the existing filter; rows already listed are kept.
        requestData();
    }

    @Override
    protected void resetSearch(int position) {
        super.resetSearch(position);
        TreeNode node=(TreeNode) menuAdapter.getItem(position);
        if(null==node) {
            return;
        }
        // Picking a category starts over: the list is cleared, page goes back to 1, and ssId comes
        // from the node's 编号.
        listAdapter.clearItems();
        page=1;
        ssId=(int)AppUtils.toInt(((Map)node.getData()).get("编号"));
        requestData();
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        // Search keys are also used as the list adapter's labels.
        listAdapter.setLabels(keys);
    }
}
