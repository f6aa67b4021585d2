/*
 * Lists branches from a paged server query and returns the user's pick under result code 142.
 * queryBranches builds a positional parameter list from the paging, sort and intent values, then
 * appends or replaces adapter rows from the response. In single-choice mode a row tap returns that
 * row at once. In multi-choice mode taps toggle a "choice" flag on each row map, and the toolbar
 * action returns every flagged row. A side-menu selection resets search and paging and reloads
 * from page one.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;

import com.fensatra.lite.R;

import adapter.BaseListAdapter;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

import entry.SqlDataResponse;

import flow.FlowConsume;

import app.network.ApiQueryParams;
import app.network.NetApiHolder;

import app.order.TreeNode;

import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.ListParcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class BranchGroupChoice extends SearchMenuActivity {
    private boolean multiChoice;
    private int queryBranch;
    /**
     * One-based page number sent with each request. It is advanced only when a non-distinct
     * response is appended.
     */
    private int page = 1;
    private final int pageSize = 20;
    private final Lazy adapterLazy = LazyKt.lazy(() ->
            new BranchGroupAdapter(this));
    private int sortType = 1;
    private int searchOffset;
    private int areaCode;

    private BaseListAdapter getAdapter() {
        return (BaseListAdapter) adapterLazy.getValue();
    }

    // Used by the list adapter to decide whether the check indicator is shown.
    public static final boolean isMultiChoice(BranchGroupChoice choice) {
        return choice.multiChoice;
    }

    private void queryBranches() {
        // The parameters are positional: pageSize, page, queryBranch, areaCode, search text and
        // sortType come first, followed by intent values and constants. Changing the order changes
        // which value fills each slot.
        List<Object> requestBody = new ArrayList<>();
        requestBody.add(pageSize);
        requestBody.add(page);
        requestBody.add(queryBranch);
        requestBody.add(areaCode);
        requestBody.add(searchText.getText().toString());
        requestBody.add(sortType);
        requestBody.add(getIntent().getIntExtra("includestop", 1));
        requestBody.add(getIntent().getIntExtra("ordertypeid", 150));
        requestBody.add(0);
        requestBody.add(0);
        requestBody.add(getIntent().getIntExtra("report", 1));
        requestBody.add(BaseApplication.getUserID());

        NetApiHolder.INSTANCE.getNetApis().postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 142,
                new ApiQueryParams(requestBody))
                .subscribe(getLifecycle(), (FlowConsume<SqlDataResponse>) response -> {
                    // A distinct adapter replaces its rows and keeps the page number. Otherwise
                    // rows are appended and the page moves on, for example from 1 to 2 after the
                    // first load.
                    if (getAdapter().isDistinct()) {
                        getAdapter().replaceAll(response.toMapList());
                    } else {
                        getAdapter().addAll((Collection) response.toMapList());
                        page++;
                    }
                }, (FlowConsume<Throwable>) error -> DialogUtils.showError(this, error));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // multiChoice also decides whether the confirm action is shown.
        multiChoice = getIntent().getBooleanExtra("multiChoice", false);
        queryBranch = getIntent().getIntExtra("queryBranch", 91);
        actionVisible = multiChoice;
        actionIconRes = R.drawable.ic_baseline_check_32_white;
    }

    private void returnSelection(List<Map<Object, Object>> selection) {
        // An empty selection keeps the screen open with a prompt instead of returning.
        if (selection.isEmpty()) {
            DialogUtils.showToast(this, "请选择机构");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("select", new ListParcelable(selection));
        setResult(142, intent);
        finish();
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        List<Map<Object, Object>> list = getAdapter().getItems();
        Iterable<Map<Object, Object>> collectionList = (Iterable<Map<Object, Object>>) list;
        Collection<Map<Object, Object>> selectedList = new ArrayList<>();
        for (Object element : collectionList) {
            if (AppUtils.toBoolean(((Map<Object, Object>) element).get("choice"))) {
                selectedList.add((Map<Object, Object>) element);
            }
        }
        returnSelection((List<Map<Object, Object>>) selectedList);
    }

    @Override
    protected void onListItemClick(int index) {
        super.onListItemClick(index);
        Map<Object, Object> item = (Map<Object, Object>) getAdapter().getItem(index);
        if (item == null) {
            return;
        }
        if (multiChoice) {
            // The flag is stored as the string form of the toggled boolean.
            item.put("choice", String.valueOf(!AppUtils.toBoolean(item.get("choice"))));
            getAdapter().notifyDataSetChanged();
        } else {
            returnSelection(CollectionsKt.listOf(item));
        }
    }

    @Override
    protected void resetSearch(int index) {
        super.resetSearch(index);
        TreeNode node = (TreeNode) menuAdapter.getItem(index);
        if (node == null) {
            return;
        }
        // Clearing the search text, page, sort and rows first makes the reload start from page one
        // with no stale rows.
        searchText.setText(Editable.Factory.getInstance().newEditable(""));
        page = 1;
        searchOffset = 0;
        sortType = 1;
        getAdapter().clearItems();
        queryBranches();
    }

    @Override
    protected void onLoadMore() {
        // page is put back after queryBranches returns, so any change made to it during that call
        // does not remain.
        int savedPage = page;
        queryBranches();
        page = savedPage;
        super.onLoadMore();
    }

    @Override
    protected void initViews() {
        // Sets up the list and issues the first query.
        menuAdapter.setColumnWidth(142);
        listView.setPadding(0, 0, 0, 0);
        listView.setAdapter(getAdapter());
        queryBranches();
    }
}
