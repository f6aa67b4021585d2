/*
 * Shows a paged, searchable goods list with a category tree drawer, and either opens a goods
 * detail screen or, in choice mode, returns the picked goods to the caller. Every list load goes
 * through requestGoodsList, which packs the shared paging, category, keyword and status-filter
 * state into a parameter list for the presenter. Replies arrive in onDataLoaded, which appends
 * rows, advances pageIndex and rebuilds the search suggestions. Search, category selection and
 * filter changes reset pageIndex to 1 and clear the list before requesting, while pull-to-load
 * reloads page 1 with deduplication on. On an I/O failure in off mode, the presenter can be
 * swapped for an offline source.
 */
package com.fensatra.t1fxzyb.activity;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import adapter.BaseListAdapter;
import adapter.GoodsListAdapter;

import app.binding.GoodsTypeFilterBinding;
import app.network.PriceSourceFactory;
import app.order.TreeNode;
import app.ui.PopupHelper;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.PrefsHelper;

import com.fensatra.lite.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import data.DataCallback;

public class GoodsManage extends SearchMenuActivity {
    /**
     * Page number sent with the next query, counted from 1. onDataLoaded increments it after each
     * non-deduplicated online reply, so after the first page it becomes 2.
     */
    protected int pageIndex=1;
    protected int pageSize=20;
    protected String keyword="";
    /**
     * Category s_ID sent with each query; it stays 0 until a drawer category is chosen.
     */
    protected int categoryId=0;
    /**
     * Map key of the goods name column, used both to build search suggestions and to match a
     * chosen suggestion.
     */
    protected String nameKey ="商品名称";
    /**
     * Read from the "choiceMode" extra; when true, a tapped row is returned to the caller instead
     * of opening its details.
     */
    private boolean choiceMode=false;
    /**
     * Set to 1 once the offline presenter is chosen, and passed to the detail screen as "isOff".
     */
    private int offlineFlag;
    private GoodsTypeFilterBinding filterBinding;
    protected GoodsListAdapter listAdapter;
    protected BaseListAdapter treeAdapter;
    protected PopupHelper popupHelper;

    /**
         * @noinspection unchecked
         */
        private void onFilterItemSelected(android.widget.AdapterView adapterview, View view, int i, long l) {
        // Picking a suggestion hides the keyboard, then shrinks the list to the first row whose
        // name equals the picked text. Rows with no name are skipped, and if nothing matches the
        // list is left unchanged.
        InputMethodManager imm = (InputMethodManager) searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
        List datas = listAdapter.getItems();
        for (int j = 0; j < datas.size(); j++) {
            if (((Map) datas.get(j)).get(nameKey) == null || !AppUtils.nullToEmpty(((Map) datas.get(j)).get(nameKey)).equals(adapterview.getAdapter().getItem(i))
                    ) continue;
            // The break right after the replacement matters, because the list being looped over
            // has just been cleared and refilled.
            Map searchData = (Map) datas.get(j);
            listAdapter.getItems().clear();
            listAdapter.getItems().add(searchData);
            listAdapter.notifyDataSetChanged();
            break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int vid=v.getId();
        if(vid==R.id.newgoods) {
            popupHelper.dismiss();
            listAdapter.loadGoods();
        }else if(vid==R.id.modeswitch){
            listAdapter.togglePicMode();
            popupHelper.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerEnabled=true;
        titleClickable=true;
        titleText="商品列表";
        // Requests start on source 3; useOfflineData later replaces the presenter with source 2
        // for every following request.
        presenter =PriceSourceFactory.create(this, 3);
        listAdapter=new GoodsListAdapter(this);
        // The "filter" extra seeds both the search box and the first query's keyword; a missing
        // extra becomes an empty keyword below.
        keyword= getIntent().getStringExtra("filter");
        searchText.setText(keyword);
        choiceMode=getIntent().getBooleanExtra("choiceMode",false);
        pullLoadEnabled=true;
        if(keyword==null) keyword="";
        actionIconRes=R.drawable.ic_add_white_36dp;
        actionVisible=true;
        listAdapter.setDedupeItems(false);
        popupHelper=PopupHelper.create();
        popupHelper.setClickListener(this);
        @SuppressLint("InflateParams")
        View contentView=View.inflate(this,R.layout.goodsmangeractionview,null);
        filterBinding=GoodsTypeFilterBinding.inflate(getLayoutInflater());
        filterBinding.exits.setText("正常商品");
        binding.container.getRoot().addView(filterBinding.getRoot(),1);
        popupHelper.setContentView(contentView);
        findViewById(R.id.scanAction).setVisibility(View.VISIBLE);
        setSearchHint("输入商品名称/条码/编码/规格/型号查询");
        // Restores the radio choice saved in onDestroy, with the all button as the default. It
        // runs before the listener is attached, so restoring does not start an extra search.
        filterBinding.typeGroup.check((Integer)PrefsHelper.get(this,"GoodsTypeFilter",filterBinding.all.getId()));
        filterBinding.typeGroup.setOnCheckedChangeListener((group, checkedId) ->
                onTypeFilterChanged(group, checkedId));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PrefsHelper.put(this,"GoodsTypeFilter", filterBinding.typeGroup.getCheckedRadioButtonId());
    }

    /**
     * 处理返回结果,发起商品查询
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the data
     */
    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);
        // RESULT_OK searches for the returned "result" string. Code 13 reruns the popup's
        // new-goods action and then searches again with the current box text.
        if(resultCode==Activity.RESULT_OK){
            Bundle extras = data.getExtras();
            setFocusedEditText(extras!=null?extras.getString("result"):null);
        }
        else if(resultCode==13){
            View contentView= popupHelper.getContentView();
            onClick(contentView.findViewById(R.id.newgoods));
            setFocusedEditText(searchText.getText().toString());
        }
    }

    @Override
    protected void setFocusedEditText(String text) {
        // Every caller gets a fresh search, because checkSearchInput resets paging and clears the
        // list before querying.
        searchText.setText(text);
        checkSearchInput();
    }

    /**
     * Called when toolbar title clicked by the user
     */
    @Override
    protected void onTitleClicked() {
        super.onTitleClicked();
        popupHelper.show(titleView);
    }

    /**
     * 设置搜索关键词
     *
     * @param keywords 返回的关键词数组
     */
    @Override
    public void onSearchKeys(String[] keywords) {
        super.onSearchKeys(keywords);
        listAdapter.setKeywords(keywords);
    }

    /**
     * 整理商品分类
     * 加载到“全部”根节点下
     */
    @Override
    protected void ensureAllCategory() {
        // The tree adapter and the root node are built only once. Later calls just reload the
        // root's children when it has none.
        if(treeAdapter ==null) {
            treeAdapter = new TreeAdapter(this, this);
            // The root is a synthetic "全部" node with no s_ID; loaded categories become its
            // children.
            TreeNode category= new TreeNode(MapsKt.mapOf(new Pair<>("商品名称","全部")));
            dataHolder.replaceAll(Collections.singletonList(category));
            treeAdapter.setItems(dataHolder.getRoots());
            dataHolder.setOnChanged(treeAdapter::notifyDataSetChanged);
            ((ListView) findViewById(R.id.menulist)).setAdapter(treeAdapter);
            category.setExpanded(true);
        }
        if(AppUtils.isEmptyValue(((TreeNode) dataHolder.getItems().get(0)).getChildren()))
            onCategoryExpand((TreeNode) dataHolder.getItems().get(0));
    }

    /**
     * 加载分类节点的子分类
     *
     * @param node the node
     */
    @Override
    protected void onCategoryExpand(TreeNode node) {
        DataCallback callback = new DataCallback() {
            @Override
            public void onDataLoaded(List datas, String[] encode, boolean offline) {
                menuAdapter.setLabels(encode);
                // Each returned row map is wrapped in a TreeNode, and the list is handed to the
                // expanded node as its children.
                List<TreeNode> nodes = new ArrayList<>();
                for (Map t:(List<Map>) datas){
                    nodes.add(new TreeNode(t));
                }
                node.setChildren(nodes);
            }

            @Override
            public void onError(String message, Exception err) {
                // On failure the node's children stay as they were, and only the message is shown.
                if(err!=null) err.printStackTrace();
                DialogUtils.showToast(GoodsManage.this,message);
            }
        };
        // The node's s_ID is sent after conversion with AppUtils.toInt.
        presenter.loadData(callback, 76, 1000,0, BaseApplication.getUserID(),AppUtils.toInt(((Map<String,Object>)node.getData()).get("s_ID")));
    }

    /**
     * 点击商品项目事件：
     * 可被选择情况下,回调选择结果
     * 不可选择情况下,跳转到详细信息页面
     */
    @Override
    public void onListItemClick(int position) {
        super.onListItemClick(position);
        Map<String, Object> item=listAdapter.getItem(position);
        if(item==null) return;
        // In choice mode the name and s_ID go back under result code 12 and the screen closes.
        // Otherwise every column of the row goes into the detail intent, along with the offline
        // flag and the row id.
        if (choiceMode) {
            Intent intent = new Intent();
            intent.putExtra("goodsname",(String)item.get("商品名称"));
            intent.putExtra("goodsno",(String)item.get("s_ID"));
            setResult(12,intent);
            finish();
        } else {
            Intent intent = new Intent(this, GoodsDescription.class);
            for(Map.Entry entry:item.entrySet()){
                // Each value is cast to String, so the row is expected to hold only String values
                // or nulls here.
                intent.putExtra((String) entry.getKey(),(String)entry.getValue());
            }
            intent.putExtra("isOff",offlineFlag);
            intent.putExtra("goodsid", (int) listAdapter.getItemId(position));
            startActivityWithResult(intent,0);
        }
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        presenter.loadData(new DataCallback() {
            @Override
            public void onDataLoaded(List data, String[] encode, boolean offline) {
                // Offline replies are refused outright. The first row is read only for an online
                // reply, so that reply must hold at least one row with a true "权限" value before
                // the add screen opens.
                if(offline||!AppUtils.toBoolean(((Map) data.get(0)).get("权限"))) {
                    DialogUtils.showToastRes(GoodsManage.this, R.string.author_forbidden);
                    return;
                }
                Intent intent = new Intent(GoodsManage.this,GoodsAddActivity.class);
                startActivityWithResult(intent,1);
            }

            @Override
            public void onError(String message, Exception t) {
                DialogUtils.showToast(GoodsManage.this,message);
            }
        }
                ,83, BaseApplication.getUserID(),"商品信息",2);
    }

    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();
        // Repeats the query with the current page, category and keyword without clearing the list,
        // so the returned rows are appended.
        listAdapter.setDedupeItems(false);
        requestGoodsList();

    }

    @Override
    protected void resetSearch(int position) {
        super.resetSearch(position);
        TreeNode item = (TreeNode)menuAdapter.getItem(position);
        if(item!=null){
            listAdapter.clearItems();
            pageIndex=1;
            // The tapped drawer row's s_ID becomes the category filter. The keyword is cleared, so
            // the new query lists the whole category from page 1.
            categoryId= AppUtils.toInt(((Map<String,Object>)item.getData()).get("s_ID"));
            keyword="";
            listAdapter.setDedupeItems(false);
            requestGoodsList();
        }
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // Reloads page 1 with deduplication on, then restores pageIndex. The value was already
        // boxed into the query parameters, and onDataLoaded does not advance it for a deduplicated
        // reply. For example, with pageIndex 3 this requests page 1 and leaves pageIndex at 3.
        int index = pageIndex;
        listAdapter.setDedupeItems(true);
        pageIndex = 1;
        requestGoodsList();
        pageIndex = index;
    }

    @Override
    protected void checkSearchInput() {
        super.checkSearchInput();
        // Any new search starts at page 1 on an empty list, using the box text as the keyword.
        pageIndex=1;
        listAdapter.clearItems();
        listAdapter.setDedupeItems(false);
            keyword=searchText.getText().toString();
            requestGoodsList();
    }

    /**
     * 绑定列表适配器
     */
    @Override
    public void initViews() {
        listView.setPadding(0, 0, 0, 0);
        listView.setDivider(new ColorDrawable(0x88CCCCCC));//设置分隔颜色
        listView.setDividerHeight(1);//分割线条的高度
        listView.setAdapter(listAdapter);
        listAdapter.setListView(listView);
        if(keyword !=null) searchText.setText(keyword);
        // Choosing an autocomplete suggestion filters the rows already shown rather than sending a
        // new query.
        searchText.setOnItemClickListener((a,v,p,id)-> onFilterItemSelected(a,v,p,id));
        requestGoodsList();
    }

    /**
     * 发起查询商品请求
     */
    protected void requestGoodsList(){
        // The values are positional: 12, page size, page number, category id, keyword, user id,
        // three empty strings, then the status list.
        List params=new ArrayList();
        params.add(12);
        params.add(pageSize);
        params.add(pageIndex);
        params.add(categoryId);
        params.add(keyword);
        params.add(BaseApplication.getUserID());
        params.add("");
        params.add("");
        params.add("");
        // When the exits checkbox is checked, status 1 is left out of the list.
        params.add(filterBinding.exits.isChecked()?"0,2,3":"0,1,2,3");
        presenter.query(this,params);
    }

    /**
     * DataLoaded interface
     *
     * @noinspection unchecked
     */
    @Override
    public void onDataLoaded(List datas, String[] keywords, boolean offline) {
        super.onDataLoaded(datas, keywords, offline);
        // Rows are appended only for online replies. A deduplicated reply stamps the refresh time,
        // and any other reply advances pageIndex so the next request fetches the following page.
        if(!offline) {
            if(listAdapter.isDedupeItems()) listView.setRefreshTime(new Date());
            else pageIndex++;
            for(Map t:(List<Map<String, Object>>)datas){
                listAdapter.addItem(t);
            }
        }
        // Deduplication lasts for one reply only.
        listAdapter.setDedupeItems(false);
        // Suggestions are rebuilt from the names of every row now shown, including after offline
        // replies.
        List<String> searchs=new ArrayList<>();
        for(Map t: listAdapter.getItems()){
            if(t.get(nameKey)!=null) searchs.add((String)t.get(nameKey));
        }
        ArrayAdapter<String> aa = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1,searchs);
        searchText.setAdapter(aa);
    }

    /**
     * Error received interface
     */
    @Override
    public void onError(String message,Exception t) {
        super.onError(message, t);
        // The offline fallback is offered only in off mode and only for I/O failures; other errors
        // get just the base class handling.
        if(BaseApplication.isOffMode()&&t instanceof IOException)
            DialogUtils.showMessageDialog(this,"网络连接出现故障,是否使用离线数据",(d,w)->useOfflineData(d,w));
    }

    private void useOfflineData(DialogInterface dialog, int which) {
        // Later requests go to source 2, and the results are marked offline for the detail screen.
        // The current query then repeats with the same page, category and keyword.
        presenter = PriceSourceFactory.create(this, 2);
        offlineFlag =1;
        requestGoodsList();
    }

    private void onTypeFilterChanged(RadioGroup group, int checkedId) {
        // Any change of the type radio group restarts the search from page 1.
        checkSearchInput();
    }


}
