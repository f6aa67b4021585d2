/*
 * Shows a tree of product or partner categories, lets the user tick one, and returns that
 * category's data to the caller. onCreate puts one header node under a root and expands it at
 * once. expandItem asks the presenter for a node's children and attaches them to the node, and the
 * root's change listener redraws the list. Row taps reach expandItem directly, and arrow taps
 * reach it through the adapter, its rotation listener and expandNode. The check action sends the
 * first ticked node's map back as intent extras, with callNo as the result code.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import adapter.BaseListAdapter;

import data.DataCallback;
import app.network.PriceSourceFactory;
import app.order.TreeNode;
import app.util.AppUtils;
import app.util.DialogUtils;

import com.fensatra.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustTypeChoose extends BaseActivity {
    private BaseListAdapter adapter;
    /**
     * Holds the "callno" extra, which picks the mode, the query parameters and the result code;
     * when the extra is missing it defaults to 77, so the screen runs in partner mode.
     */
    private int callNo = 0;

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.chooselist);
    }

    @Override
    protected void initToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
    }

    private void onListItemClick(AdapterView parent, View view, int position, long id) {
        TreeNode node = (TreeNode) this.adapter.getItem(position);
        // A null row or a leaf has nothing to expand, so the tap is ignored.
        if (node == null || node.isLeaf()) {
            return;
        }
        expandItem((TreeNode) this.adapter.getItem(position));
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        boolean hasChoosed = false;
        // Rows are scanned in adapter order, so when several are ticked only the first one is
        // returned.
        Iterator it = this.adapter.getItems().iterator();
        while (it.hasNext()) {
            TreeNode<Map<String, String>> item = (TreeNode) it.next();
            if (item.isChecked()) {
                Map<String, String> data = item.getData();
                Intent res = new Intent();
                // Every key of the node's map becomes an extra, so the caller reads the same keys
                // the loader filled in.
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    res.putExtra(entry.getKey(), entry.getValue());
                }
                setResult(this.callNo, res);
                finish();
                hasChoosed = true;
                break;
            }
        }
        if (!hasChoosed) {
            DialogUtils.showToast(this, "请选择分类");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.actionVisible = true;
        this.titleClickable = false;
        this.actionIconRes = R.drawable.ic_baseline_check_32_white;
        this.titleText = getIntent().getStringExtra("title") + "分类列表";
        this.callNo = getIntent().getIntExtra("callno", 77);
        // call number 76 lists product categories, any other lists partner categories
        boolean isProduct = this.callNo == 76;
        final ListView lsv = (ListView) findViewById(R.id.listView);
        // The value 1 is ListView.CHOICE_MODE_SINGLE.
        lsv.setChoiceMode(1);
        Map<String, String> headerMap = new LinkedHashMap();
        // The header's only entry uses the same name key the adapter reads for row text, so the
        // header shows its label; it holds no ID key.
        headerMap.put(isProduct ? "商品名称" : "名称", isProduct ? "商品信息" : "往来信息");
        final TreeNode header = new TreeNode(headerMap);
        TreeNode.Root root = new TreeNode.Root(Collections.emptyMap());
        root.setChildren(Collections.singletonList(header));
        this.adapter = new CustTypeChooseAdapter(this, this, isProduct);
        this.presenter = PriceSourceFactory.create(this, 3);
        this.adapter.setItems(root.getVisibleNodes());
        // The listener is registered after the first items are set, and the root's later change
        // reports redraw the list through refreshList.
        root.setChangeListener(() -> CustTypeChoose.this.refreshList());
        lsv.setAdapter(this.adapter);
        lsv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                CustTypeChoose.this.onListItemClick(parent, view, position, id);
            }
        });
        // The header is marked expanded before loading, so its arrow binds already rotated while
        // the first level loads.
        header.setExpanded(true);
        expandItem(header);
    }

    private void expandItem(TreeNode node) {
        List params;
        // Null children mean the node was never loaded, while an empty list means it loaded with
        // no result, so only the null case sends a request.
        if (node.getChildren() == null) {
            DataCallback callback = new DataCallback() {
                @Override
                public void onDataLoaded(List list, String[] labels, boolean isEmpty) {
                    if (isEmpty) {
                        // An empty list rather than null keeps later expands of this node from
                        // querying again.
                        node.setChildren(Collections.emptyList());
                        DialogUtils.showToast(CustTypeChoose.this, "没有更深的目录了");
                        return;
                    }
                    List<TreeNode<Map<String, String>>> subItem = new ArrayList(list.size());
                    // The labels are held by the whole adapter, so each successful load replaces
                    // the labels of the one before.
                    CustTypeChoose.this.adapter.setLabels(labels);
                    for (int i = 0; i < list.size(); i++) {
                        subItem.add(new TreeNode((Map) list.get(i)));
                    }
                    node.setChildren(subItem);
                }

                @Override
                public void onError(String msg, Exception exTip) {
                    // On error the children stay null, so a later tap or arrow on this node
                    // repeats the request.
                    if (exTip != null) {
                        exTip.printStackTrace();
                    }
                    DialogUtils.showToast(CustTypeChoose.this, msg);
                }
            };
            params = new ArrayList();
            if (this.callNo == 76) {
                // Arrays.asList gives a fixed-size list that replaces the ArrayList made above;
                // the node's "s_ID" entry supplies the parent key.
                params = Arrays.asList(new Object[]{Integer.valueOf(76), Integer.valueOf(20), Integer.valueOf(0), Integer.valueOf(BaseApplication.getUserID()), Integer.valueOf(AppUtils.toInt(((Map) node.getData()).get("s_ID")))});
            } else {
                // Partner mode builds a longer list in which the parent key comes from the node's
                // "往来单位ID" entry.
                params.add(Integer.valueOf(61));
                params.add("");
                params.add(Integer.valueOf(0));
                params.add(Integer.valueOf(2));
                params.add(Integer.valueOf(AppUtils.toInt(((Map) node.getData()).get("往来单位ID"))));
                params.add(Integer.valueOf(0));
                params.add(Integer.valueOf(BaseApplication.getUserID()));
                params.add(Integer.valueOf(20));
                params.add(Integer.valueOf(0));
                params.add(Integer.valueOf(1));
            }
            this.presenter.load(callback, params);
        } else if (node.isLeaf()) {
            this.adapter.setItems(node.getChildren());
        } else {
            DialogUtils.showToast(this, "没有更深的目录了");
        }
    }

    private void refreshList() {
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Package-level bridge that lets the rotation listener reach the private expandItem.
     */
    static void expandNode(CustTypeChoose activity, TreeNode node) {
        activity.expandItem(node);
    }
}
