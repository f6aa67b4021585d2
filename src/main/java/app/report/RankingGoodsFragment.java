/*
 * Report fragment showing goods sales rankings split into today and this month, under a header row
 * whose button opens the full goods ranking screen. View creation starts a permission load; once
 * that returns, the amount and cost flags are set and refreshViews either queries the ranking data
 * or re-attaches item views built earlier. Each row from the query becomes an item view that is
 * saved in rows with its period key and attached to the today or month layout. onDestroyView
 * detaches the views but keeps rows, so a recreated view reuses them without a new query.
 */
package app.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.RankingMore;

import app.util.BillLoader;
import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;

import data.DataCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingGoodsFragment extends DataCaptureFragment {
    private String[] columnKeys;
    private LinearLayout monthLayout;
    private boolean showAmountPermission;
    private boolean showCostPermission;
    private LinearLayout todayLayout;

    // Each entry maps "今日" or "本月" to an already built item view
    private List rows;

    // Set once permissions are known; items are only attached after that
    private boolean loaded = false;

    /**
     * When rows is empty it creates a new list and queries; otherwise it re-adds the stored views,
     * which can attach again because onDestroyView's removeAllViews detached them.
     */
    private void refreshViews() {
        if (BillUtils.isEmpty(this.rows)) {
            this.rows = new ArrayList();
            loadRankings();
            return;
        }
        for (Map map : (List<Map>) this.rows) {
            if (map.get("今日") != null) {
                this.todayLayout.addView((View) map.get("今日"));
            } else if (map.get("本月") != null) {
                this.monthLayout.addView((View) map.get("本月"));
            }
        }
    }

    /**
     * Column 0 is the period and column 1 the type name, as in addRankingItem. Title example:
     * period 今日 and type 销量最多商品 give 今日销量商品排行.
     */
    private void openRankingMore(Map map, View v) {
        Intent intent = new Intent(getActivity(), RankingMore.class);
        intent.putExtra("typename", (String) map.get(this.columnKeys[1]));
        intent.putExtra("datelimit", (String) map.get(this.columnKeys[0]));
        intent.putExtra("title", ((String) map.get(this.columnKeys[0])) + ((String) map.get(this.columnKeys[1])).replace("最大", "").replace("最多", "") + "排行");
        intent.putExtra("callno", 42);
        startActivity(intent);
    }

    /**
     * Must come before the query: loadRankings is started only from here through refreshViews, and
     * items attach to the layouts only while loaded is true.
     */
    private void onPermissionsLoaded(BillLoader.PermissionMap info) {
        this.showAmountPermission = info.get("查看金额权限");
        this.showCostPermission = info.get("查看成本权限");
        this.loaded = true;
        refreshViews();
    }

    private void openGoodsRanking(BillLoader.PermissionMap authorities) {
        // Checked again on each tap, through a new BillLoader, rather than reusing the flags
        // cached at view creation.
        if (!AppUtils.isTrue(authorities.get("商品销售排行榜"))) {
            DialogUtils.showMessageRes(getActivity(), R.string.author_forbidden);
            return;
        }
        Intent intent = new Intent(getActivity(), BaseFragmentActivity.class);
        intent.putExtra("name", "商品销售排行榜");
        intent.putExtra("className", StatsFilterFragment.class.getCanonicalName());
        startActivity(intent);
    }

    private void onMoreClicked(View v) {
        new BillLoader(this, "ordergoods").load(authorities -> openGoodsRanking(authorities));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rank_goods, container, false);
        this.todayLayout = (LinearLayout) view.findViewById(R.id.todaylayout);
        this.monthLayout = (LinearLayout) view.findViewById(R.id.cust);
        new BillLoader(this, "ordergoods").load(authorities -> onPermissionsLoaded(authorities));
        ViewGroup rank_layout = (LinearLayout) view.findViewById(R.id.rank_layout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = 1;
        View itemView = View.inflate(getActivity(), R.layout.ranking_item, null);
        TextView header_tv = (TextView) itemView.findViewById(R.id.typename);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) header_tv.getLayoutParams();
        layoutParams.weight = 1.0f;
        header_tv.setLayoutParams(layoutParams);
        header_tv.setText("商品销售排行榜");
        itemView.findViewById(R.id.imageButton).setOnClickListener(v -> onMoreClicked(v));
        rank_layout.addView(itemView, 0, params);
        return view;
    }

    public void onDestroyView() {
        // Views are detached and loaded reset, but rows is kept so refreshViews can re-add the
        // same views after the next permission load.
        this.monthLayout.removeAllViews();
        this.todayLayout.removeAllViews();
        loaded = false;
        super.onDestroyView();
    }

    public void loadRankings() {
        // Requires rows to exist, which refreshViews guarantees before calling this.
        this.rows.clear();
        DataCallback callback = new DataCallback() {
            public void onDataLoaded(List list, String[] columnKeys, boolean hasCache) {
                RankingGoodsFragment.this.columnKeys = columnKeys;
                // Skipped when the activity is gone, when the result comes from cache, or when
                // rows already holds items, so a repeated callback cannot add duplicates.
                if (RankingGoodsFragment.this.getActivity() != null && !hasCache && BillUtils.isEmpty(RankingGoodsFragment.this.rows)) {
                    for (Map map : (List<Map>) list) {
                        RankingGoodsFragment.this.addRankingItem(map);
                    }
                }
            }

            public void onError(String message, Exception error) {
                DialogUtils.showMessage(RankingGoodsFragment.this.getActivity(), message);
            }
        };
        dataCapture.queryRanking(callback, 42, 1, new Date(), BaseApplication.getUserID());
    }

    /**
     * Column 3 is the goods name, 4 the quantity and 5 the money value. Rows whose type name
     * contains 毛利 show gross profit, which needs both the amount and cost permissions; others show
     * the discounted amount, which needs only the amount permission. Either is shown as ***
     * otherwise.
     */
    public void addRankingItem(Map map) {
        if (getActivity() != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = 1;
            View itemView = View.inflate(getActivity(), R.layout.ranking_item, null);
            TextView typeNameTv = (TextView) itemView.findViewById(R.id.typename);
            TextView nameTv = (TextView) itemView.findViewById(R.id.name);
            TextView numberTv = (TextView) itemView.findViewById(R.id.number);
            TextView moneyTv = (TextView) itemView.findViewById(R.id.money);
            ((ImageButton) itemView.findViewById(R.id.imageButton)).setOnClickListener(v -> openRankingMore(map, v));
            typeNameTv.setText((CharSequence) map.get(this.columnKeys[1]));
            nameTv.setText((CharSequence) map.get(this.columnKeys[3]));
            numberTv.setText(String.format("数量:%s", new Object[]{AppUtils.formatNumber(map.get(this.columnKeys[4]), BillUtils.countScale, false)}));
            if (((String) map.get(this.columnKeys[1])).contains("毛利")) {
                moneyTv.setText(String.format("毛利:%s", new Object[]{(this.showAmountPermission && this.showCostPermission) ? AppUtils.formatMoney(map.get(this.columnKeys[5])) : "***"}));
            } else {
                moneyTv.setText(String.format("折后金额:%s", new Object[]{this.showAmountPermission ? AppUtils.formatMoney(map.get(this.columnKeys[5])) : "***"}));
            }
            // Any period other than 今日 goes to the month layout. The view is kept in rows even
            // when loaded is false, so a callback landing after onDestroyView still leaves it for
            // refreshViews to attach later.
            if ("今日".equals(map.get(this.columnKeys[0]))) {
                if (this.loaded) {
                    this.todayLayout.addView(itemView, params);
                }
                Map m2 = new HashMap();
                m2.put("今日", itemView);
                this.rows.add(m2);
                return;
            }
            if (this.loaded) {
                this.monthLayout.addView(itemView, params);
            }
            Map m = new HashMap();
            m.put("本月", itemView);
            this.rows.add(m);
        }
    }
}
