/*
 * Shows eight summary figures for one date. loadStats requests query 41 for the current user and
 * date, then writes each returned row, in order, into the next of the eight text views built in
 * onCreateView. A sequence number drops answers from older loads. valueIndex, reset on each load,
 * counts the filled views, so onHiddenChanged reloads only when nothing has been shown yet.
 */
package app.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import data.DataCallback;
import app.network.PriceSourceFactory;
import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class IndexStatsFragment extends BaseFragment {
    /**
     * Index of the next text view to fill; it stays 0 until a load delivers rows.
     */
    private int valueIndex = 0;
    /**
     * Number of the latest load. Responses of older loads are ignored.
     */
    private int loadSeq = 0;
    /**
     * Date sent with the query, initially the server date formatted by BillUtils.dateFormat.
     */
    private String present = BillUtils.dateFormat.format(BaseApplication.getServerDate());

    private TextView valueViews[];

    private void loadStats() {
        valueIndex = 0;
        // Each call takes a new number, and the callback compares its captured seq with loadSeq;
        // if the date changes twice quickly, only the second answer is shown.
        final int seq = ++loadSeq;
        PriceSourceFactory.create(this, 0)
                .queryWithCallback(new DataCallback() {
                    @Override
                    public void onDataLoaded(List result, String[] columns, boolean isCustom) {
                        // Results that arrive after the fragment is detached, custom results,
                        // and results of superseded loads are dropped.
                        if (getActivity() == null || isCustom || seq != loadSeq) {
                            return;
                        }

                        List<Map<String, String>> maps = result;
                        // Each row gives its label in columns[0] and its value in columns[1].
                        for (Map<String, String> map : maps) {
                            // rates and ratios are shown as percentages
                            if (map.get(columns[0]).contains("率") || map.get(columns[0]).contains("比")) {
                                valueViews[valueIndex++].setText(BillUtils.concatObjects(new String[]{AppUtils.formatAmountScale(AppUtils.toBigDecimal(map.get(columns[1]))
                                        .multiply(BigDecimal.valueOf(100.0)), 2), "%"}));
                            } else {
                                valueViews[valueIndex++].setText(AppUtils.formatAmount(map.get(columns[1])));
                            }
                        }
                    }

                    @Override
                    public void onError(String message, Exception e) {
                        DialogUtils.showToast(getActivity(), message);
                    }
                }, 41, BaseApplication.getUserID(), present);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.index_view, container, false);
        // The rows of one load fill these slots in this order.
        valueViews = new TextView[8];
        valueViews[0] = (TextView) view.findViewById(R.id.gp);
        valueViews[1] = (TextView) view.findViewById(R.id.gp_rate);
        valueViews[2] = (TextView) view.findViewById(R.id.in_out);
        valueViews[3] = (TextView) view.findViewById(R.id.in_out_rate);
        valueViews[4] = (TextView) view.findViewById(R.id.sales_store);
        valueViews[5] = (TextView) view.findViewById(R.id.sales_store_rate);
        valueViews[6] = (TextView) view.findViewById(R.id.purin);
        valueViews[7] = (TextView) view.findViewById(R.id.purin_rate);
        // The load starts before the view is returned, and results arrive later through the
        // callback.
        loadStats();
        return view;

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again and nothing has been filled, the stats are requested
        // again.
        if (!hidden && valueIndex == 0) {
            loadStats();
        }
    }

    public void setDate(String date) {
        present = date;
        // The date is stored even when no load runs now, so the next load uses it.
        if (valueViews == null || !isVisible()) {
            return;
        }
        loadStats();
    }

    public String getDate() {
        return present;
    }
}
