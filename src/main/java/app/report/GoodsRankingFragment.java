/*
 * Shows ranking rows in two lists, one for the "今日" period and one for all other periods, plus a
 * fixed sales-ranking entry at the top. onCreateView asks BillLoader for "ordergoods" permissions.
 * When they arrive, the fragment records whether amounts may be shown, marks itself attached, and
 * either re-adds its cached row views or starts a load. Each loaded row is inflated once and
 * cached in rankItems, keyed by its period value. This lets a recreated view reuse the rows
 * without a new request. Row buttons open a detail screen, and the fixed entry first rechecks a
 * permission before opening the staff filter screen.
 */
package app.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import data.DataCallback;
import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.RankingMore;
import com.fensatra.t1fxzyb.activity.StaffSalesRanking;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsRankingFragment extends DataCaptureFragment {
    /**
     * Holds single-entry maps from a period value to its inflated row view. It is null until the
     * first permission response, then cleared at the start of each load.
     */
    private List rankItems;
    /**
     * Set from each load result. Index 0 is the name, 2 the count, 3 the amount, 4 the period and
     * 5 the ranking type.
     */
    private String[] columnKeys;
    // 获取用户的“查看金额”权限结果
    private boolean canViewAmount;
    private LinearLayout todayLayout;
    private LinearLayout customerLayout;
    /**
     * True from the permission response until onDestroyView. Rows built while it is false are only
     * cached and are placed later by addCachedItems.
     */
    private boolean attached = false;

    /**
     * Fills the row from columnKeys, so it must run only after a load result has set them.
     */
    private void addRankItem(Map map) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        params.topMargin = 1;
        View itemView = View.inflate(getActivity(),R.layout.ranking_item, null);
        TextView typeView = (TextView) itemView.findViewById(R.id.typename);
        TextView nameView = (TextView) itemView.findViewById(R.id.name);
        TextView countView = (TextView) itemView.findViewById(R.id.number);
        TextView amountView = (TextView) itemView.findViewById(R.id.money);
        ImageButton detailButton = (ImageButton) itemView.findViewById(R.id.imageButton);
        String typeName = BillUtils.nullToEmpty(map.get(columnKeys[5]));
        detailButton.setOnClickListener(view -> openRankingDetail(typeName, map, view));

        typeView.setText(typeName);
        // The placeholder type gets blank name, count and amount. Any type containing "回款" hides
        // the count, and the amount shows "***" without the amount permission.
        if (!"业务员成单金额排行".equals(typeName)) {
            nameView.setText((CharSequence) map.get(columnKeys[0]));
            if (typeName.contains("回款")) {
                countView.setVisibility(View.GONE);
            } else {
                countView.setText(String.format("数量:%s",
                        AppUtils.formatAmountScale(map.get(columnKeys[2]), BillUtils.amountScale)));
            }
            amountView.setText(String.format("金额:%s", canViewAmount ? AppUtils.formatAmount(map.get(columnKeys[3])) : "***"));
        } else {
            nameView.setText("");
            countView.setText("");
            amountView.setText("");
        }

        if (attached) {
            if ("今日".equals(map.get(columnKeys[4])))
                todayLayout.addView(itemView, params);
            else
                customerLayout.addView(itemView, params);
        }
        // The row is cached even when not attached, so addCachedItems can place it once the
        // layouts exist.
        Map<String, View> viewMap = new HashMap<>();
        viewMap.put((String) map.get(columnKeys[4]), itemView);

        rankItems.add(viewMap);
    }

    /**
     * Permissions are fetched again on each click, so a revoked grant takes effect without
     * recreating the fragment.
     */
    private void openSalesRanking(View view) {
        new BillLoader(this, "ordergoods").load(this::onSalesRankingChecked);
    }

    /**
     * A null or empty cache starts a fresh load. Otherwise the cached views are added again. The
     * "今日" key goes to the today layout and every other key to the customer layout.
     */
    private void addCachedItems() {
        if (rankItems != null && !rankItems.isEmpty()) {
            for (Object o : rankItems) {
                Map<String, View> map = (Map<String, View>) o;
                for (Map.Entry<String, View> entry : map.entrySet()) {
                    if ("今日".equals(entry.getKey()))
                        todayLayout.addView(entry.getValue(), new LayoutParams(-1, -2));
                    else
                        customerLayout.addView(entry.getValue(), new LayoutParams(-1, -2));
                }
            }
        } else {
            rankItems = new ArrayList();
            loadRankingData();
        }
    }

    /**
     * The placeholder type opens StaffSalesRanking. Other types open RankingMore with a title made
     * of the period, then the type with "最大" and "最多" removed, then "排行". For example, period "今日"
     * and type "销售金额最大" give "今日销售金额排行".
     */
    private void openRankingDetail(String typeName, Map rankItem, View view) {
        if (typeName.contains("业务员成单金额排行")) {
            startActivity(new Intent(getActivity(), StaffSalesRanking.class));
        } else {
            Intent intent = new Intent(getActivity(), RankingMore.class);
            intent.putExtra("typename", (String) rankItem.get(columnKeys[5]));
            intent.putExtra("datelimit", (String) rankItem.get(columnKeys[4]));
            intent.putExtra("title", (String) rankItem.get(columnKeys[4]) + typeName.replace("最大", "").replace("最多", "") + "排行");
            // This matches the first value sent in loadRankingData's request.
            intent.putExtra("callno", 44);

            startActivity(intent);
        }
    }

    /**
     * Runs after every onCreateView, so a recreated view either reuses cached rows or loads new
     * ones.
     */
    private void onPermissionLoaded(BillLoader.PermissionMap permissions) {
        canViewAmount = permissions.get("查看金额权限");
        attached = true;
        addCachedItems();
    }

    private void onSalesRankingChecked(BillLoader.PermissionMap permissions) {
        // When the permission is not true, only a toast is shown and nothing is opened.
        if (!AppUtils.toBoolean(permissions.get("业务员销售排行榜"))) {
            DialogUtils.showToastRes(getActivity(), R.string.author_forbidden);
            return;
        }

        Intent intent = new Intent(getActivity(), BaseFragmentActivity.class);
        intent.putExtra("name", "业务员销售排行");
        // The host activity receives the fragment class by its canonical name.
        intent.putExtra("className", StatFilterFragment.class.getCanonicalName());
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater,
                             ViewGroup paramViewGroup, Bundle paramBundle) {
        View view = paramLayoutInflater.inflate(R.layout.rank_goods, paramViewGroup, false);
        todayLayout = (LinearLayout) view.findViewById(R.id.todaylayout);
        customerLayout = (LinearLayout) view.findViewById(R.id.cust);
        // The result arrives through onPermissionLoaded, which fills the two layouts found just
        // above.
        new BillLoader(this, "ordergoods").load(this::onPermissionLoaded);

        LinearLayout rankLayout = (LinearLayout) view.findViewById(R.id.rank_layout);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        params.topMargin = 1;
        View itemView = View.inflate(getActivity(),R.layout.ranking_item, null);
        TextView typeView = (TextView) itemView.findViewById(R.id.typename);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) typeView.getLayoutParams();
        // A weight of 1 lets the type label take the free width in this fixed row.
        layoutParams.weight = 1;
        typeView.setLayoutParams(layoutParams);
        typeView.setText("业务员销售排行");
        itemView.findViewById(R.id.imageButton).
                setOnClickListener(itemView1 -> {
                    openSalesRanking(itemView1);
                });
        // Index 0 keeps this entry above any other children of rank_layout.
        rankLayout.addView(itemView, 0, params);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing the cached rows from their old parents lets addCachedItems add them to new
        // layouts; Android throws IllegalStateException when a view that still has a parent is
        // added.
        todayLayout.removeAllViews();
        customerLayout.removeAllViews();
        attached = false;
        super.onDestroyView();
    }

    public void loadRankingData() {
        // Clearing the cache first means the isNull check in the callback sees an empty cache for
        // this load.
        rankItems.clear();

        DataCallback callback = new DataCallback() {
            @Override
            public void onDataLoaded(List data, String[] columnKeys, boolean isEmpty) {
                GoodsRankingFragment.this.columnKeys = columnKeys;
                // This is checked before the placeholder row is added to rankItems, so the
                // placeholder does not count.
                boolean isNull = BillUtils.isEmptyValue(rankItems);

                Map virtualRow = new HashMap<>();
                virtualRow.put("排行模式", "业务员成单金额排行");
                virtualRow.put("职员ID", "");
                virtualRow.put("额", "0");
                virtualRow.put("查询模式", "今日");
                virtualRow.put("职员名称", "");
                // The placeholder is added even when the result is empty, but not once the activity is gone.
                if (getActivity() != null)
                    addRankItem(virtualRow);

                // Data rows are added only when the activity still exists, the result is not
                // empty, and the cache was empty before this result.
                if (getActivity() != null && !isEmpty && isNull) {
                    for (Object item : data)
                        addRankItem((Map) item);
                }
            }

            @Override
            public void onError(String message, Exception exception) {
                DialogUtils.showToast(getActivity(), message);
            }
        };

        List<Object> parameters = new ArrayList<Object>();
        // The parameters are sent in positional order: 44, 1, the current date and the user ID.
        parameters.add(Integer.valueOf(44));
        parameters.add(1);
        parameters.add(new Date());
        parameters.add(BaseApplication.getUserID());
        dataCapture.load(callback, parameters);
    }
}
