/*
 * Shows the accounts from query 75 in a searchable list and returns the choice to the caller. In
 * single mode a tap finishes at once. In multi mode chosenIds and chosenRows hold the marks across
 * searches, since each load replaces the list, and the check button gathers them. onCreate must
 * seed the marks before initViews binds the first rows.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import adapter.BaseListAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ListParcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks the cash or bank accounts of a bill's payment. The accounts come from Call 75 for the
 * bill type ("ordertypeid"), the partner ("partnerid") and the direction ("payorin", 1 pay, 0
 * receive). A tap returns that account; with "multiChoice" or "multiAccount" taps mark accounts
 * and the check button returns the marked ones, which start from the given "accounts". The result
 * is code 75 with the chosen rows under "accounts" (ListParcelable); "isFyBill" and any extra
 * "金额" go back unchanged.
 */
public class AccountChoose extends SearchMenuActivity {
    private boolean multiChoice;
    private BaseListAdapter adapter;
    /**
     * IDs of the marked accounts; the indicator of each row is drawn from this set.
     */
    private final Set<String> chosenIds = new HashSet<>();
    /**
     * The same marks with their rows, kept in the order they were added, so accounts no longer in
     * the current list can still be returned.
     */
    private final Map<String, Map> chosenRows = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Either extra turns on multi mode, and with it the check button in the toolbar.
        multiChoice = intent.getBooleanExtra("multiChoice", false) || intent.getBooleanExtra("multiAccount", false);
        titleText = "账户选择";
        actionVisible = multiChoice;
        actionIconRes = R.drawable.ic_baseline_check_32_white;
        // Paging and pull-to-refresh are off; a new search text reloads the whole list instead.
        pullLoadEnabled = false;
        pullRefreshEnabled = false;
        ListParcelable preset = intent.getParcelableExtra("accounts");
        // Accounts passed in by the caller start out marked even if a search never lists them.
        if (preset != null && preset.getList() != null) {
            for (Object account : preset.getList()) {
                String id = BillUtils.nullToEmpty(((Map) account).get("账户ID"));
                chosenIds.add(id);
                chosenRows.put(id, (Map) account);
            }
        }
        setSearchHint("输入账户名称/编码查询");
    }

    @Override
    protected void initViews() {
        adapter = new BaseListAdapter(this) {
            @Override
            public int getItemLayoutId() {
                return R.layout.edchoice;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                Map account = (Map) getItem(position);
                if (account == null) {
                    return;
                }
                TextView name = holder.findView(R.id.name);
                TextView number = holder.findView(R.id.number);
                ImageView indicator = holder.findView(R.id.indicator);
                name.setText(BillUtils.concatObjects("名称", ':', account.get("账户名称")));
                number.setText(BillUtils.concatObjects("编码", ':', account.get("账户编码")));
                // 0 and 8 are View.VISIBLE and View.GONE: the check mark only appears in multi
                // mode.
                indicator.setVisibility(multiChoice ? 0 : 8);
                indicator.setImageDrawable(getDrawableCompat(isChosen(account)
                        ? R.drawable.goods_cb_checked : R.drawable.goods_cb_default));
            }
        };
        listView.setPadding(0, 0, 0, 0);
        listView.setAdapter(adapter);
        loadAccounts();
    }

    private boolean isChosen(Map account) {
        return chosenIds.contains(BillUtils.nullToEmpty(account.get("账户ID")));
    }

    private void loadAccounts() {
        Intent intent = getIntent();
        // Positional parameters: 75, search text, bill type, partner, direction, user ID, and 1 when
        // the rows of a fee bill ("isFyBill") pick fee items rather than accounts.
        List<Object> params = new ArrayList<>();
        params.add(75);
        params.add(searchText.getText().toString());
        params.add(intent.getIntExtra("ordertypeid", 0));
        params.add(intent.getIntExtra("partnerid", 0));
        params.add(intent.getIntExtra("payorin", 0));
        params.add(BaseApplication.getUserID());
        params.add(intent.getBooleanExtra("isFyBill", false) ? 1 : 0);
        presenter.query(this, params);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> rows, String[] columns, boolean empty) {
        super.onDataLoaded(rows, columns, empty);
        // The list is replaced, not appended, even on load more; marks survive because they live
        // in chosenIds and chosenRows, not in the rows.
        adapter.clearItems();
        if (!empty) {
            adapter.addAll(rows);
        }
    }

    @Override
    protected void checkSearchInput() {
        super.checkSearchInput();
        loadAccounts();
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        loadAccounts();
    }

    @Override
    protected void onListItemClick(int index) {
        super.onListItemClick(index);
        Map account = (Map) adapter.getItem(index);
        if (account == null) {
            return;
        }
        if (!multiChoice) {
            List<Map> chosen = new ArrayList<>();
            chosen.add(account);
            returnAccounts(chosen);
            return;
        }
        String id = BillUtils.nullToEmpty(account.get("账户ID"));
        // Set.remove tells whether the account was marked: a first tap marks it, a second tap on
        // the same ID unmarks it and drops its row.
        if (!chosenIds.remove(id)) {
            chosenIds.add(id);
            chosenRows.put(id, account);
        } else {
            chosenRows.remove(id);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        List<Map> chosen = new ArrayList<>();
        Set<String> listed = new HashSet<>();
        // Marked rows in the current list come first, in list order, then marked accounts not
        // listed now, in the order they were marked. For example, with A passed in, B and C listed
        // and C tapped, the result is C then A.
        for (Object row : adapter.getItems()) {
            if (isChosen((Map) row)) {
                chosen.add((Map) row);
                listed.add(BillUtils.nullToEmpty(((Map) row).get("账户ID")));
            }
        }
        for (Map.Entry<String, Map> entry : chosenRows.entrySet()) {
            if (!listed.contains(entry.getKey())) {
                chosen.add(entry.getValue());
            }
        }
        // Returning an empty selection is refused with a toast; the screen stays open.
        if (chosen.isEmpty()) {
            DialogUtils.showToast(this, "请选择账户");
            return;
        }
        returnAccounts(chosen);
    }

    private void returnAccounts(List<Map> chosen) {
        Intent data = new Intent();
        Bundle extras = getIntent().getExtras();
        // 金额 is copied only when the caller sent it, so the receiver can tell it apart from a
        // missing amount.
        if (extras != null && extras.containsKey("金额")) {
            data.putExtra("金额", extras.getString("金额"));
        }
        data.putExtra("isFyBill", getIntent().getBooleanExtra("isFyBill", false));
        data.putExtra("accounts", new ListParcelable(chosen));
        // The result code 75 rather than RESULT_OK identifies this answer to the caller.
        setResult(75, data);
        finish();
    }
}
