/*
 * Shows statistics loaded through a DataLoader either as a line chart or as a list inside one
 * LinearLayout, and switches between the two with an animation. onCreateView builds the chart
 * objects and reads the amount-viewing permission, then loads data. The loader callback stores
 * titles and records and chooses an empty-data toast, the list, or a rebuilt chart. The records,
 * titles, dataset and renderer fields are shared by every rebuild, and listMode decides both which
 * view is shown and which action icon the host activity displays.
 */
package app.report;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import adapter.SummaryListAdapter;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;

import app.network.PriceSourceFactory;

import data.DataCallback;
import data.DataLoader;

import org.achartengine.chart.PointStyle;

import org.achartengine.model.XYSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.SeriesSelection;

import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * 以曲线图或列表显示统计数据，并可在两者之间切换。
 */
public class CapitalChartFragment extends BaseFragment {
    /**
     * LinearLayout，界面空间，用于放置图表或列表
     */
    private LinearLayout container;
    /**
     * 汇总所有记录的数据序列
     */
    private XYSeries series;
    /**
     * 图表的渲染配置，包括坐标轴、边距和各序列的渲染器
     */
    private XYMultipleSeriesRenderer renderer;
    /**
     * 图表的数据集，包含各数据序列
     */
    private XYMultipleSeriesDataset dataset;

    /**
     * 所加入的记录，用于绘制曲线图
     */
    private List records;

    private SummaryListAdapter adapter;
    // 统计类型，决定查询参数
    private int mode = 0 ;
    /**
     * True while the list is on screen; loadData then shows the list instead of the chart, and
     * animateToggle uses it to pick the direction of the switch.
     */
    private boolean listMode = false;

    // 记录中数值的最大值和最小值，用于设置Y轴范围
    private BigDecimal maxValue = BigDecimal.ZERO;
    private BigDecimal minValue = BigDecimal.ZERO;
    /**
     * 表头的描述
     */
    private String titles[];
    /**
     * Formatted server date taken when the fragment is created; it is sent as a query argument
     * only in mode 1, and setDate replaces it and reloads.
     */
    private String date = BillUtils.dateFormat.format(BaseApplication.getServerDate());
    private DataLoader loader;
    private DecimalFormat valueFormat = new DecimalFormat("0.00");
    /**
     * Set by the BillLoader callback; while it is false, point toasts show "***" instead of the
     * amount.
     */
    private boolean showAmount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view ;
        view = inflater.inflate(R.layout.linegraph, container, false);
        records = new ArrayList();
        this.container = (LinearLayout) view.findViewById(R.id.layout);
        adapter = new SummaryListAdapter(getActivity());
        dataset = new XYMultipleSeriesDataset();
        series = new XYSeries("");
        renderer = new XYMultipleSeriesRenderer();
        // Must run after dataset and renderer exist, because it adds the summary series and its
        // renderer to them.
        initChart();
        (new BillLoader(this, "ordergoods")).load(permissions -> {
            showAmount = permissions.get("查看金额权限");
        });
        loader = PriceSourceFactory.create(this, 1);
        updateToggleIcon();
        loadData();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The action icon belongs to the host activity, so it is set again whenever this fragment
        // becomes visible.
        if(!hidden){
            updateToggleIcon();
        }
    }

    /**
     * 指定统计类型，决定查询时使用的参数。
     *
     * @param statisticType 统计类型
     * @return 当前Fragment
     */
    public Fragment setMode(int statisticType) {
        // Only read by loadData, so a new mode takes effect on the next load, not immediately.
        mode = statisticType;
        return this;
    }

    /**
     * 添加一条记录到图表数据集，并更新Y轴的取值范围。
     *
     * @param map 一条记录
     */
    public void addRecord(Map map) {
        // titles is filled by the loadData callback, so this needs a completed load; column
        // titles[0] gives the x position and label, and titles[2] gives the y value.
        BigDecimal v = AppUtils.toBigDecimal(map.get(titles[0]));
        // max and min start at zero in buildChart, so the y range always includes zero: values 30
        // and 80 give min 0 and max 80, while 250 and -40 give -40 and 250.
        maxValue = AppUtils.toBigDecimal(map.get(titles[2])).compareTo(maxValue) > 0 ? AppUtils.toBigDecimal(map.get(titles[2])) : maxValue;
        minValue = AppUtils.toBigDecimal(map.get(titles[2])).compareTo(minValue) < 0 ? AppUtils.toBigDecimal(map.get(titles[2])) : minValue;
        series.add(v.intValue(), AppUtils.toBigDecimal(map.get(titles[2])).setScale(BillUtils.rateScale, RoundingMode.HALF_UP).doubleValue());
        // Each record also gets its own one-point series and renderer, so onPointClicked can
        // recolour a single point by its series index.
        XYSeries series0 = new XYSeries("");
        series0.add(v.intValue(), AppUtils.toBigDecimal(map.get(titles[2])).setScale(BillUtils.rateScale, RoundingMode.HALF_UP).doubleValue());
        dataset.addSeries(series0);
        XYSeriesRenderer lineRend0 = new XYSeriesRenderer();
        lineRend0.setColor(Color.RED);
        lineRend0.setPointStyle(PointStyle.CIRCLE);
        lineRend0.setFillPoints(false);
        lineRend0.setShowLegendItem(false);
        // Sizes are multiplied by screen density so they look the same across screen densities.
        lineRend0.setChartValuesTextSize(getResources().getDisplayMetrics().density * 14);
        lineRend0.setChartValuesSpacing(getResources().getDisplayMetrics().density * 5);
        lineRend0.setPointStrokeWidth(getResources().getDisplayMetrics().density * 8);
        lineRend0.setLineWidth(getResources().getDisplayMetrics().density * 4);
        lineRend0.setChartValuesFormat(valueFormat);
        lineRend0.setDisplayChartValues(true);
        renderer.addSeriesRenderer(lineRend0);
        renderer.addXTextLabel(v.setScale(BillUtils.rateScale, RoundingMode.HALF_UP).doubleValue(), (String) map.get(titles[0]));
    }

    /**
     * 初始化汇总序列的渲染器和图表的基本样式。
     */
    private void initChart() {
        // The chart library pairs series and renderers by index, so this renderer belongs to the
        // summary series added at index 0 below.
        XYSeriesRenderer lineRend = new XYSeriesRenderer();
        lineRend.setColor(Color.RED);
        lineRend.setPointStyle(PointStyle.CIRCLE);
        lineRend.setPointStrokeWidth(getResources().getDisplayMetrics().density * 8);
        lineRend.setLineWidth(getResources().getDisplayMetrics().density * 1.5f);
        lineRend.setDisplayChartValues(true);
        lineRend.setFillPoints(false);
        lineRend.setDisplayChartValues(true);
        series = new XYSeries("");
        dataset.addSeries(series);
        AppUtils.styleChartBar(renderer);
        renderer.addSeriesRenderer(lineRend);
        renderer.setBarWidth(1);
        renderer.setLeftMargin((int) (getResources().getDisplayMetrics().density * 20));
    }

    /**
     * 根据已加载的记录构造图表并放入容器。
     */
    private void buildChart() {
        // Reset so the y range reflects only the records being drawn now.
        maxValue = BigDecimal.ZERO;
        minValue = BigDecimal.ZERO;

        for (Object o : records) {
            Map map = (Map) o;
            addRecord(map);
        }
        // The x range is fixed at 0 to 13, and the y range pads the data by 100 on each side: min
        // -40 and max 250 give -140 to 350.
        renderer.setRange(new double[]{0, 13, minValue.doubleValue() - 100, maxValue.doubleValue() + 100});
        renderer.setChartTitleTextSize(getResources().getDisplayMetrics().density * 15);
        renderer.setLabelsTextSize(getResources().getDisplayMetrics().density * 15);
        renderer.setMargins(new int[]{
                (int) (getResources().getDisplayMetrics().density * 12),
                (int) (getResources().getDisplayMetrics().density * 12),
                5,
                5});
        renderer.setXLabelsPadding(getResources().getDisplayMetrics().density * 6);
        final GraphicalView chartView = ChartFactory.getLineChartView(getActivity(), dataset, renderer);
        container.addView(chartView);
        chartView.repaint();
        chartView.setOnClickListener(v -> onPointClicked(chartView, v));
    }

    private void onPointClicked(GraphicalView chartView, View v) {
        SeriesSelection seriesSelection = chartView.getCurrentSeriesAndPoint();
        // Every renderer, the summary one included, is reset to red before the selected series is
        // painted black, so only one point stays highlighted.
        for (int i = 1; i <= renderer.getSeriesRendererCount(); i++) {
            renderer.getSeriesRendererAt(i - 1).setColor(Color.RED);
        }
        // getCurrentSeriesAndPoint returns null when the click is not on a point; then only the
        // colours are reset.
        if (seriesSelection != null) {
            renderer.getSeriesRendererAt(seriesSelection.getSeriesIndex()).setColor(Color.BLACK);
            // For x 3.0 the toast reads "3月:" followed by the formatted amount, or "***" without
            // the permission.
            DialogUtils.showToast(getActivity(), (int) seriesSelection.getXValue() + "月:" + (showAmount ? AppUtils.formatAmount(Double.valueOf(seriesSelection.getValue())) : "***"));
        }
        chartView.repaint();
    }

    private void loadData() {
        DataCallback callback = new DataCallback() {
            @Override
            public void onDataLoaded(List records, String[] ___titles, boolean empty) {
                // The fragment may be detached by the time data arrives; without an activity there
                // is nothing to show.
                if (getActivity() == null) return;
                titles = ___titles;
                CapitalChartFragment.this.records = records;
                if (empty) {
                    DialogUtils.showToast(getActivity(), "没有获取到有效的数据");
                } else if (records.size() > 300) {
                    DialogUtils.showToast(getActivity(), "数据量过大，无法绘制图形，将以列表形式显示");
                    showList();
                } else if (listMode) {
                    showList();
                } else {
                    // A chart is already on screen, so its renderers, series and view are cleared
                    // and the summary series is set up again; otherwise the per-record series
                    // would pile up.
                    if (container.getChildCount() > 0) {
                        renderer.removeAllRenderers();
                        dataset.clear();
                        container.removeAllViews();
                        initChart();
                    }
                    buildChart();
                }
            }

            @Override
            public void onError(String message, Exception e) {
                DialogUtils.showToast(getActivity(), message);
            }
        };
        List args = new ArrayList();
        // Any other mode sends an empty argument list.
        switch (mode) {
            case 1:
                args.add(53);
                args.add(date);
                args.add(BaseApplication.getUserID());
                break;
            case 2:
                args.add(51);
                args.add(BaseApplication.getUserID());
                break;
        }
        loader.load(callback, args);
    }

    private void showList() {
        // Chart data is cleared only when the chart was showing; an existing list view is just
        // removed below.
        if (container.getChildCount() > 0) {
            if (container.getChildAt(0) instanceof GraphicalView) {
                renderer.removeAllRenderers();
                dataset.clear();
            }
        }
        container.removeAllViews();
        final ListView listView = new ListView(getActivity());
        container.addView(listView);
        // The adapter is bound to the list view and given its footer and rows before it is set as
        // the list's adapter.
        adapter.attachToListView(listView, false);
        adapter.setFooterValues(titles);
        adapter.setItems(records);
        listView.setAdapter(adapter);
        listMode = true;
        updateToggleIcon();
    }

    private void updateToggleIcon() {
        if (listMode) {
            ((BaseActivity) getActivity()).setActionIcon(R.drawable.stock_capital_occupy_line);
        } else {
            ((BaseActivity) getActivity()).setActionIcon(R.drawable.stock_capital_occupy_list);
        }
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
        loadData();
    }

    //水平缩放动画，在图表与列表之间切换
    public void animateToggle() {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(container, "scaleX", 1f, 0f);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setRepeatCount(1);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (!listMode) {
                    showList();
                } else {
                    // Rebuilds the chart from the records kept by the last load; showList cleared
                    // the old chart data when it replaced the chart.
                    container.removeAllViews();
                    initChart();
                    buildChart();
                    listMode = false;
                    updateToggleIcon();
                }
            }
        });
        animator.start();
    }

}
