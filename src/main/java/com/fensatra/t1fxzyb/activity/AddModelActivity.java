/*
 * Shows a grid of selectable modules, grouped into categories, and returns the user's picks to the
 * caller. The module lists come from string-array resources and are trimmed by branch support and
 * ModeFlags checks. They are then flattened into items, with one title entry per category followed
 * by its children. Entries passed in through the "picked" extra start out checked. The action
 * button gathers the checked children by category into a MapParcelable result. onCreate must run
 * loadItems before initRecyclerView, because the adapter is handed items directly.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemListAdapter;
import adapter.ListRecyclerAdapter;

import app.ui.RectItemDecoration;
import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ListParcelable;
import app.util.MapParcelable;
import app.util.ModeFlags;

import com.fensatra.lite.R;

import entry.ShowItemKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddModelActivity extends BaseActivity {

    /**
     * Flat list of category titles and their child entries, rebuilt by loadItems and read by both
     * the adapter and onActionViewClicked.
     */
    private List items;

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.addItemDecoration(new RectItemDecoration(new Rect(-1, -1, -1, -1)));
        // 根据屏幕宽度设置列数
        GridLayoutManager mLayoutManager = getResources().getDisplayMetrics().widthPixels < 1080 ? new GridLayoutManager(this, 3) : new GridLayoutManager(this, 4);
        // The column count comes from the screen width in pixels: 720 gives 3 columns, while 1080
        // or wider gives 4.
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        ListRecyclerAdapter adapter = new ItemListAdapter();
        // Submits the same list object that onActionViewClicked later scans, so choice flags set
        // through the adapter are seen at submit time.
        adapter.submitList(items);
        recyclerView.setAdapter(adapter);
    }

    private void loadItems() {
        // Replaced on every call, so repeated loads do not stack entries.
        items = new ArrayList();
        // LinkedHashMap keeps categories in insertion order (0 to 4), which is the order the
        // titles appear in the grid.
        Map map = new LinkedHashMap();
        // item内容
        List<String> warnList = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.warn_item)));
        // dsList becomes category 4 only in the ModeTwo branch below.
        List<String> dsList = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.audit_list)));
        final List<String> orderList = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.all_orders)));
        final List<String> searchList = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.orders_serach)));
        final List<String> reportList = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.report_order)));
        // With branch support, each category gets extra entries; searchList takes the same extra
        // array as orderList.
        if (BaseApplication.isBranchSupport()) {
            dsList.addAll(Arrays.asList(getResources().getStringArray(R.array.jg_audit_list)));
            orderList.addAll(Arrays.asList(getResources().getStringArray(R.array.jg_all_orders)));
            searchList.addAll(Arrays.asList(getResources().getStringArray(R.array.jg_all_orders)));
            reportList.addAll(Arrays.asList(getResources().getStringArray(R.array.jg_report_order)));
        }
        // 按分类整理模块数据
        map.put(0, orderList);
        map.put(1, searchList);
        map.put(2, reportList);
        map.put(3, warnList);


        // 按版本模式移除不可用的模块
        if (ModeFlags.isModeOther()) {
            ((List) map.get(0)).removeAll(Arrays.asList("ywxshh", "ddjh", "ddxs", "ckyhd", "xsddzxqk", "xsdyh", "flyhd"));
            ((List) map.get(1)).removeAll(Arrays.asList("ywxshh", "ddjh", "ddxs", "ckyhd", "xsddzxqk", "xsdyh", "flyhd"));
            ((List) map.get(2)).remove("xsdzcx");
            ((List) map.get(3)).removeAll(Arrays.asList("超期应收款", "超期应付款", "客户无交易预警", "交货日期报警"));
        }

        if (ModeFlags.isEnabled()) {
            ((List) map.get(2)).removeAll(Arrays.asList("ddqd", "pzgl"));
        }
        // Only ModeTwo adds category 4; strict mode also removes two keys from categories 0 and 1
        // and two entries from dsList. Without ModeTwo, category 4 is never added and further keys
        // leave categories 0 to 3.
        if (ModeFlags.isModeTwo()) {
            if (ModeFlags.isStrictMode()) {
                ((List) map.get(0)).removeAll(Arrays.asList("ckrkd", "ckckd"));
                ((List) map.get(1)).removeAll(Arrays.asList("ckrkd", "ckckd"));
                dsList.removeAll(Arrays.asList("仓库出库单", "仓库入库单"));
                map.put(4, dsList);
            } else {
                map.put(4, dsList);
            }
        } else {
            ((List) map.get(0)).removeAll(Arrays.asList("ckrkd", "ckckd", "xsddqcgzb"));
            ((List) map.get(1)).removeAll(Arrays.asList("ckrkd", "ckckd", "xsddqcgzb", "lx"));
            ((List) map.get(2)).removeAll(Arrays.asList("zpamxcx", "xlhztb"));
            ((List) map.get(3)).remove("保质期报警");
        }

        List<String> allList;
        // For each category, a title bean is created and its child count is set from the list size
        // after filtering. The key index must lie within ShowItemKeys.CATEGORIES.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            int index = AppUtils.toInt(entry.getKey());
            ShowItemKeys bean = new ShowItemKeys(-1, -1, ShowItemKeys.CATEGORIES[index]);
            items.add(bean);
            allList = (List<String>) entry.getValue();
            bean.setChildSize(allList.size());
            for (String value : allList) {
                items.add(new ShowItemKeys(allList, index, value).setParent(bean));
            }
        }

        // Restores earlier choices by matching via indexOf, which relies on ShowItemKeys.equals;
        // picks with no match (pos -1) are skipped.
        ListParcelable parcelable = getIntent().getParcelableExtra("picked");
        if (!BillUtils.isEmptyValue(parcelable)) {
            List<ShowItemKeys> beans = parcelable.getList();
            int pos;
            for (ShowItemKeys bean : beans) {
                pos = items.indexOf(bean);
                if (pos >= 0) {
                    ((ShowItemKeys) items.get(pos)).setChoice(true);
                }
            }
        }
    }

    private void setupActionBar() {
        setActionVisible(true);
        // The icon must be assigned before refreshActionButton so the refresh shows the check
        // icon.
        actionIconRes = R.drawable.ic_baseline_check_32_white;
        refreshActionButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText("模块选择");

        setupActionBar();
        loadItems();
        initRecyclerView();
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_add_model);
    }

    @Override
    public void onSearchKeys(String[] keys) {

    }

    @Override
    protected void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onActionViewClicked() {
        // Groups the chosen keys by category type; a category appears only once it has a pick.
        // Example: picks in types 0 and 3 give {0: [...], 3: [...]}.
        Map<Integer, List<String>> realItems = new LinkedHashMap<>();
        int type;
        for (Object itemObj : items) {
            ShowItemKeys item = (ShowItemKeys) itemObj;
            if (!item.isChoice() || item.isTitle()) {
                continue;
            }
            type = item.getType();
            List<String> beans = realItems.get(type);
            if (beans == null) {
                beans = new ArrayList<>();
                realItems.put(type, beans);
            }
            beans.add(item.getModelKey());
        }
        Intent intent = new Intent();
        intent.putExtra("picked", new MapParcelable(realItems));
        // The result code is 1, not Activity.RESULT_OK (-1).
        setResult(1, intent);
        finish();
    }
}
