/*
 * Draws a bar chart of one of four daily rankings, chosen by rankType 6 to 9, and lets the user
 * tap a bar to see its value. onCreateView builds the renderer and dataset, starts the amount
 * permission load and calls loadRankingData. The load callback stores the rows and hands them to
 * drawChart unless there is no data or there are more than 300 rows. populateData turns each row
 * into its own one-point series while tracking the minimum and maximum amounts for the Y range.
 * Changing the date or the selected control clears the renderer, dataset, data list and old chart
 * view before loading again, so the chart is never added twice.
 */
package app.report;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ModeFlags;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;

import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.chart.BarChart;
import data.DataCallback;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.SeriesSelection;

public class RankingChartFragment extends BaseFragment {
    /**
     * Holds one single-point series per ranked row; it is created in onCreateView and cleared
     * before every reload.
     */
    private XYMultipleSeriesDataset chartDataset;
    private XYMultipleSeriesRenderer chartRenderer;
    private LinearLayout chartContainer;
    /**
     * Palette read from R.array.barcolor. Bar i (1-based) uses index i modulo the palette length,
     * so with 5 colors bar 5 uses color 0.
     */
    private int[] barColors;
    //数据源
    private List dataList;
    /**
     * Set only by loadPermissions. When false, bar value labels are never turned on and a tapped
     * bar shows "***" instead of its amount.
     */
    private boolean showAmount;

    /**
     * Id of the last control that triggered a reload. It starts at 0, so tapping the same control
     * again does not reload.
     */
    private int lastControlId;
    private TextView tipsView;
    /**
     * Must be set before onCreateView, the only place the control strip is shown and wired.
     */
    private boolean showControls = false;
    /**
     * Selects both the query and the field layout, 6, 7, 8 or 9; any other value builds an empty
     * parameter list and plots empty series.
     */
    private int rankType = 0;
    /**
     * Sent as the row limit in every ranking query.
     */
    private int rankCount = 10;
    /**
     * Index of the highlighted control child; only the type 8 query sends it.
     */
    private int selectedIndex = 0;

    /**
     * Running extremes of the plotted amounts, compared as doubles. Both start at 0, so the Y
     * range always includes 0. They must be reset before each reload or the old extremes carry
     * over.
     */
    private BigDecimal maxAmount = BigDecimal.ZERO, minAmount = BigDecimal.ZERO;
    /**
     * Query date, formatted from the server date when the fragment is constructed and replaced
     * through setDate.
     */
    private String date = BillUtils.dateFormat.format(BaseApplication.getServerDate());

    private final DecimalFormat amountFormat = new DecimalFormat("0.00");

    /**
     * 填充排行图数据
     * 查询类型：6：应收排行，7：应付排行，8：销售排行，9：采购排行
     * 图形类型：柱形
     *
     * @param list      数据源
     * @param fieldList 字段列表
     */
    private void populateData(List list, String[] fieldList) {
        XYSeries series;
        String title;
        XYSeriesRenderer barRenderer;
        // X positions start at 1 so that bar i sits at x = i, matching the 1-based loop in the
        // click handler.
        int i = 1;
        for (Object item : list) {
            Map map = (Map) item;
            series = new XYSeries("");

            // Label and value columns shift with the query type: types 6 and 7 read fieldList[0]
            // and [1], type 8 reads [1] and [2], and type 9 reads [2] and [3].
            switch (rankType) {
                case 6:
                case 7:
                    // Labels longer than four characters are cut to their first four plus "...",
                    // so "ABCDEFG" becomes "ABCD...". The label value must be a non-null String.
                    title = ((String) map.get(fieldList[0])).length() > 4
                            ? (((String) map.get(fieldList[0])).substring(0, 4) + "...")
                            : (String) map.get(fieldList[0]);
                    // The extremes are updated for every row so that setRange below covers every
                    // bar.
                    maxAmount = maxAmount.doubleValue() < AppUtils.toBigDecimal(map.get(fieldList[1]))
                            .doubleValue() ? AppUtils.toBigDecimal(map.get(fieldList[1])) : maxAmount;
                    minAmount = minAmount.doubleValue() > AppUtils.toBigDecimal(map.get(fieldList[1]))
                            .doubleValue() ? AppUtils.toBigDecimal(map.get(fieldList[1])) : minAmount;

                    // The plotted value is rounded HALF_UP to BillUtils.rateScale digits before it
                    // is converted to double.
                    series.add(i, AppUtils.toBigDecimal(map.get(fieldList[1])).setScale(BillUtils.rateScale,
                            RoundingMode.HALF_UP).doubleValue());
                    chartRenderer.addXTextLabel(i, title);
                    break;
                case 8:
                    title = ((String) map.get(fieldList[1])).length() > 4
                            ? (((String) map.get(fieldList[1])).substring(0, 4) + "...")
                            : (String) map.get(fieldList[1]);
                    maxAmount = maxAmount.doubleValue() < AppUtils.toBigDecimal(map.get(fieldList[2]))
                            .doubleValue() ? AppUtils.toBigDecimal(map.get(fieldList[2])) : maxAmount;
                    minAmount = minAmount.doubleValue() > AppUtils.toBigDecimal(map.get(fieldList[2]))
                            .doubleValue() ? AppUtils.toBigDecimal(map.get(fieldList[2])) : minAmount;

                    series.add(i, AppUtils.toBigDecimal(map.get(fieldList[2])).setScale(BillUtils.rateScale,
                            RoundingMode.HALF_UP).doubleValue());
                    chartRenderer.addXTextLabel(i, title);
                    break;
                case 9:
                    title = ((String) map.get(fieldList[2])).length() > 4
                            ? (((String) map.get(fieldList[2])).substring(0, 4) + "...")
                            : (String) map.get(fieldList[2]);
                    maxAmount = maxAmount.doubleValue() < AppUtils.toBigDecimal(map.get(fieldList[3]))
                            .doubleValue() ? AppUtils.toBigDecimal(map.get(fieldList[3])) : maxAmount;
                    minAmount = minAmount.doubleValue() > AppUtils.toBigDecimal(map.get(fieldList[3]))
                            .doubleValue() ? AppUtils.toBigDecimal(map.get(fieldList[3])) : minAmount;

                    series.add(i, AppUtils.toBigDecimal(map.get(fieldList[3])).setScale(BillUtils.rateScale,
                            RoundingMode.HALF_UP).doubleValue());
                    chartRenderer.addXTextLabel(i, title);
                    break;
            }

            barRenderer = new XYSeriesRenderer();
            barRenderer.setGradientEnabled(false);
            if (showAmount) {
                // A bar is labelled with its value only when amount permission is granted and the
                // value is nonzero, so zero-height bars stay unlabelled.
                barRenderer.setDisplayChartValues(series.getY(0) != 0);
            }
            barRenderer.setChartValuesTextSize(15 * getResources().getDisplayMetrics().density);
            barRenderer.setChartValuesFormat(amountFormat);
            barRenderer.setColor(barColors[i % barColors.length]);
            barRenderer.setHighlighted(true);
            chartDataset.addSeries(series);
            chartRenderer.addSeriesRenderer(barRenderer);
            ++i;
        }
        // The X range runs from 0 to count + 1, which leaves one empty slot on each side of bars 1
        // to count.
        chartRenderer.setRange(new double[]{0, chartDataset.getSeriesCount() + 1,
                minAmount.doubleValue(), maxAmount.doubleValue()});
        // All bars share 40 percent of the screen width. On a 1080-pixel screen with 10 bars, 432
        // / 10 gives 43 pixels each, by integer division.
        int i2 = getResources().getDisplayMetrics().widthPixels * 4 / 10;
        chartRenderer.setBarWidth(i2 / chartDataset.getSeriesCount());

        chartRenderer.setLabelsTextSize(15 * getResources().getDisplayMetrics().density);
        chartRenderer.setAxisTitleTextSize(15 * getResources().getDisplayMetrics().density);
        chartRenderer.setDrawGridLines(true, false);
        chartRenderer.setAxisEnabled(true, true);
        chartRenderer.setLegendTextSize(24 * getResources().getDisplayMetrics().density);
        // The first three margins scale with screen density; the last stays fixed at 5 pixels.
        chartRenderer.setMargins(new int[]{(int) (12 * getResources().getDisplayMetrics().density),
                (int) (8 * getResources().getDisplayMetrics().density),
                (int) (24 * getResources().getDisplayMetrics().density), 5});
    }

    private void loadPermissions(BillLoader.PermissionMap map) {
        // Both flags are unboxed from the map. For type 9 the "查看成本权限" flag must also be true.
        showAmount = map.get("查看金额权限");
        if (rankType == 9) {
            showAmount = showAmount & map.get("查看成本权限");
        }
    }

    private void drawChart(List dataList, String[] fieldList) {
        populateData(dataList, fieldList);
        AppUtils.styleChartAxis(chartRenderer);
        // The STACKED type still draws each one-point series at its own x position, so bars never
        // overlap even though every row is a separate series.
        GraphicalView chartView = ChartFactory.getBarChartView(getActivity(), chartDataset, chartRenderer, BarChart.Type.STACKED);
        chartContainer.addView(chartView);
        chartView.repaint();//刷新图形

        chartView.setOnClickListener(view ->
        {
            // A tap on a bar paints it black, restores every other bar to its palette color and
            // toasts the bar's label with its amount, or "***" without amount permission. The bar
            // at x = i maps to row i - 1 of dataList and to series i - 1.
            SeriesSelection seriesSelection = chartView.getCurrentSeriesAndPoint();
            if (seriesSelection != null) {
                for (int i = 1; i <= chartRenderer.getSeriesRendererCount(); ++i) {
                    if ((int) seriesSelection.getXValue() == i) {
                        chartRenderer.getSeriesRendererAt(i - 1).setColor(Color.BLACK);

                        switch (rankType) {
                            case 6:
                            case 7:
                                DialogUtils.showToast(getActivity(), (String) ((Map) this.dataList.get(i - 1)).get(fieldList[0]) + ":"
                                        + (showAmount ? AppUtils.formatAmount(chartDataset.getSeriesAt(i
                                        - 1).getY(0)) : "***"));
                                break;
                            case 8:
                                DialogUtils.showToast(getActivity(), (String) ((Map) this.dataList.get(i - 1)).get(fieldList[1]) + ":"
                                        + (showAmount ? AppUtils.formatAmount(chartDataset.getSeriesAt(i
                                        - 1).getY(0)) : "***"));
                                break;
                            case 9:
                                DialogUtils.showToast(getActivity(), (String) ((Map) this.dataList.get(i - 1)).get(fieldList[2]) + ":"
                                        + (showAmount ? AppUtils.formatAmount(chartDataset.getSeriesAt(i
                                        - 1).getY(0)) : "***"));
                                break;
                        }
                    } else {
                        chartRenderer.getSeriesRendererAt(i - 1).setColor(barColors[i % barColors.length]);
                    }
                }
            } else {
                // A tap off every bar restores all colors. Using index i + 1 reproduces the i %
                // length choice made for the 1-based bar positions.
                for (int i = 0; i < chartRenderer.getSeriesRendererCount(); ++i) {
                    chartRenderer.getSeriesRendererAt(i).setColor(barColors[(i + 1) % barColors.length]);
                }
            }
            chartView.repaint();//刷新图形
        });
    }

    private void onControlClick(LinearLayout controls, View view) {
        // Highlights only the tapped child and records its index, which changes the type 8 query
        // and its tip.
        for (int i = 0; i < controls.getChildCount(); ++i) {
            View child = controls.getChildAt(i);
            if (child != view) {
                child.setBackgroundColor(requireContext().getResources().getColor(R.color.colorPrimary));
            } else {
                child.setBackgroundColor(requireContext().getResources().getColor(R.color.colorPrimaryDark));
                selectedIndex = i;
            }
        }

        // Reloads only when a different control is tapped. Every clear below must happen first,
        // otherwise old series, labels and extremes would mix with the new rows.
        if (lastControlId != view.getId()) {
            lastControlId = view.getId();
            maxAmount = minAmount = BigDecimal.ZERO;//重置最大最小值
            chartRenderer.removeAllRenderers();//先清空图形渲染器
            chartRenderer.clearXTextLabels();//先清空X轴标签
            chartDataset.clear();//先清空图形数据源
            dataList.clear();//清空原来数据
            // Removes the previously added chart so that the reload leaves only one chart view.
            if (chartContainer.getChildAt(1) != null) {
                chartContainer.removeViewAt(1);//先清除旧的图表
            }
            loadRankingData();
        }
    }

    private void loadRankingData() {
        DataCallback loadCallback = new DataCallback() {
            @Override
            public void onDataLoaded(List result, String[] fieldList, boolean noData) {
                if (getActivity() == null) {
                    //已退出
                    return;
                }
                // The result is stored before the checks, so dataList always reflects the last
                // load even when nothing is drawn. An empty stored list makes onHiddenChanged
                // retry the load.
                dataList = result;
                if (noData) {
                    DialogUtils.showToast(getActivity(), "没有可绘制数据");
                } else if (result.size() > 300) {//超过300条数据,不绘制图形
                    DialogUtils.showToast(getActivity(), "数据量过大，无法绘制图形");
                } else {
                    drawChart(result, fieldList);
                }
            }

            @Override
            public void onError(String message, Exception exception) {
                DialogUtils.showToast(getActivity(), message);
            }
        };

        List params = new ArrayList();
        // Each type sends its own query code (23, 26, 29 or 32), then rankCount and date, and ends
        // with the user ID. Only type 8 inserts selectedIndex before the user ID, and its tip
        // depends on whether the index is below 2, equal to 2 or higher.
        switch (rankType) {
            case 6:
                tipsView.setText("当日应收金额排行前十的客户，-查询请选择列表查询方式");
                params.add(23);
                params.add(rankCount);
                params.add(date);
                params.add(BaseApplication.getUserID());
                break;
            case 7:
                tipsView.setText("当日应付金额排行前十的供应商，-查询请选择列表查询方式");
                params.add(26);
                params.add(rankCount);
                params.add(date);
                params.add(BaseApplication.getUserID());
                break;
            case 8:
                if (selectedIndex < 2) {
                    tipsView.setText("当日销售金额排行前十的商品，-查询请选择列表查询方式");
                } else if (selectedIndex == 2) {
                    tipsView.setText("当日销售金额排行前十的客户，-查询请选择列表查询方式");
                } else {
                    tipsView.setText("当日销售金额排行前十的业务员，-查询请选择列表查询方式");
                }
                params.add(29);
                params.add(rankCount);
                params.add(date);
                params.add(selectedIndex);
                params.add(BaseApplication.getUserID());
                break;
            case 9:
                tipsView.setText("当日采购金额排行前十的供应商，-查询请选择列表查询方式");
                params.add(32);
                params.add(rankCount);
                params.add(date);
                params.add(BaseApplication.getUserID());
                break;
        }

        // The callback above handles both outcomes. An error only shows a toast and leaves the
        // current chart as it was.
        dataCapture.load(loadCallback, params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bargraph, container, false);
        // Colors, container and an empty data list are set up before any load so that the
        // callbacks can use them.
        barColors = getContext().getResources().getIntArray(R.array.barcolor);

        chartContainer = view.findViewById(R.id.layout);
        dataList = new ArrayList();

        LinearLayout controlsView = view.findViewById(R.id.control);
        tipsView = view.findViewById(R.id.tips);
        if (showControls) {
            controlsView.setVisibility(View.VISIBLE);
            for (int i = 0; i < controlsView.getChildCount(); ++i) {
                View v = controlsView.getChildAt(i);
                v.setOnClickListener(view1 -> onControlClick(controlsView, view1));
            }
            // In other mode, children 3 and 2 are removed in that order, so the second removal
            // still hits the original child 2.
            if (ModeFlags.isModeOther()) {
                controlsView.removeViewAt(3);
                controlsView.removeViewAt(2);
            }
        }

        // The renderer and dataset must exist before loadRankingData, whose callback fills them
        // through drawChart.
        chartRenderer = new XYMultipleSeriesRenderer();
        chartDataset = new XYMultipleSeriesDataset();

        // Permissions load separately from the ranking data, and showAmount stays false until this
        // callback runs.
        new BillLoader(this, "ordergoods").load(map -> loadPermissions(map));
        loadRankingData();
        return view;
    }

    //fragment隐藏和显示
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again reloads only when no data is stored, for example after a
        // failed or empty first load.
        if (!hidden && BillUtils.isEmptyValue(dataList)) {
            loadRankingData();
        }
    }

    public void setDate(String date) {
        this.date = date;
        // The new date is always kept. The reload happens only while the fragment is visible and
        // has a data capture; otherwise the next load uses the stored date.
        if (dataCapture != null && isVisible()) {
            maxAmount = minAmount = BigDecimal.ZERO;//重置最大最小值
            // Cleanup runs only when a chart view was added after the first child, and it removes
            // the last child, which is the most recent chart.
            if (chartContainer.getChildCount() > 1) {
                dataList.clear();
                chartRenderer.removeAllRenderers();//先清空图形渲染器
                chartRenderer.clearXTextLabels();
                chartRenderer.clearXTextLabels();//先清空X轴标签
                chartDataset.clear();//先清空图形数据源
                chartContainer.removeViewAt(chartContainer.getChildCount() - 1);//先清除，防止重复添加图表
            }
            loadRankingData();
        }
    }

    public void setShowControls(boolean showControls) {
        // Must be called before onCreateView to take effect.
        this.showControls = showControls;
    }

    public void setRankType(int rankType) {
        // Should be set before onCreateView, which queries with it immediately.
        this.rankType = rankType;
    }

    public String getDate() {
        return date;
    }

    public List getDataList() {
        // Returns the live list, which a reload clears in place.
        return dataList;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
