/*
 * Shows a dashboard for one day: a pie of the cash, bank and stock balances with percentage and
 * amount labels, and two bar charts, one of receipts against payments and one of sales against
 * purchases. onCreateView wires the detail buttons and starts a permission load. loadPermissions
 * stores the amount and cost flags and only then calls loadData. The loadData callback stores the
 * keys and passes each non-cached row to fillViews, which looks up every amount through those
 * keys, so keys needs at least seven entries first. The renderers and datasets kept in fields are
 * shared with the bar click handlers and are cleared by onDateChanged before it reloads for a new
 * date.
 */
package app.report;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.CashList;
import com.fensatra.t1fxzyb.activity.StockList;
import com.fensatra.t1fxzyb.activity.TodayIncome;
import com.fensatra.t1fxzyb.activity.TodaySalePur;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import data.DataCallback;

import app.util.BillLoader;
import app.util.BillUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import static app.util.AppUtils.formatAmount;
import static app.util.AppUtils.formatAmountScale;
import static app.util.AppUtils.styleChartAxis;
import static app.util.AppUtils.styleChartDefault;
import static app.util.AppUtils.toBigDecimal;
import static app.util.BillUtils.concatObjects;
import static app.util.DialogUtils.showToast;

/**
 * Also serves as the click listener for the seven detail buttons, and onClick tells them apart by
 * view id.
 */
public class HomeChartFragment extends DataCaptureFragment implements View.OnClickListener {
    private View rootView;
    private int[] pieColors;
    private int[] barColors;
    /**
     * Names used as both map keys and display labels. They are assigned only from the load
     * callback, so they stay null until the first load delivers them.
     */
    private String[] keys;
    /**
     * Slot 0 is the pie renderer, slot 1 the receipts/payments bars and slot 2 the sales/purchases
     * bars. The click handlers read slots 1 and 2 back to recolour bars and find labels.
     */
    private final XYMultipleSeriesRenderer[] charts = new XYMultipleSeriesRenderer[3];
    /**
     * Both flags are set in loadPermissions. Where they are false, amounts are replaced by masks
     * in labels, chart values and toasts.
     */
    private boolean canViewAmount,canViewCost;
    /**
     * Running accumulators that fillViews adds to and compares against without resetting them at
     * its start. onDateChanged sets them back to zero before it reloads.
     */
    private BigDecimal total = BigDecimal.ZERO, maxValue = BigDecimal.ZERO, minValue = BigDecimal.ZERO;
    /**
     * fillViews fills only slots 1 and 2, with the bar datasets. The pie uses a local
     * CategorySeries instead.
     */
    private final XYMultipleSeriesDataset[] series = new XYMultipleSeriesDataset[3];
    /**
     * Formats chart value labels to two decimals, so 1234.5 is drawn as 1234.50.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");
    /**
     * Starts at the server date, formatted with BillUtils.dateFormat. It is passed to every query
     * and detail screen and is replaced by onDateChanged.
     */
    private String date = BillUtils.dateFormat.format(BaseApplication.getServerDate());

    /**
     * Reloads when the fragment becomes visible but no load has delivered keys yet, for example
     * when an earlier load failed or has not finished.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && BillUtils.isEmptyValue(keys)) {
            loadData();
        }
    }

    /**
     * Builds all labels and the three charts from one row map. Each chart view is added to its
     * container, so calling this twice without clearing them, as onDateChanged does, stacks
     * duplicate charts.
     */
    public void fillViews(Map data) {
        try {
            TextView me = (TextView) rootView.findViewById(R.id.cash_number);
            TextView mStock = (TextView) rootView.findViewById(R.id.stock_number);
            TextView mBank = (TextView) rootView.findViewById(R.id.bank_number);
            TextView mTodayIn = (TextView) rootView.findViewById(R.id.today_in);
            TextView mTodayPay = (TextView) rootView.findViewById(R.id.today_pay);
            TextView mTodaySales = (TextView) rootView.findViewById(R.id.today_sales);
            TextView mTodayPurchase = (TextView) rootView.findViewById(R.id.today_purchase);

            TextView vCashPpt = (TextView) rootView.findViewById(R.id.cash_ppt);
            TextView vStockPpt = (TextView) rootView.findViewById(R.id.stock_ppt);
            TextView vComp = (TextView) rootView.findViewById(R.id.comp);

            // keys 0-2: cash, bank and stock balances; 3-4: today's receipts and payments; 5-6: today's sales and purchases
            for (int i = 0; i < 3; i++) {
                // The shares below use the sum of absolute balances. For cash 300, bank 500 and
                // stock -200, total is 1000, giving 30.00%, 50.00% and -20.00%, because each
                // numerator keeps its sign.
                total = total.add(toBigDecimal(data.get(keys[i])).abs());
            }
            // A zero total would make the divide below throw, so that case falls through to the
            // masked labels, as does a missing amount permission.
            if (total.doubleValue() != 0 && canViewAmount) {
                vCashPpt.setText(concatObjects(new String[]{keys[0], " ", formatAmountScale(toBigDecimal(data.get(keys[0])).multiply(BigDecimal.valueOf(100.0)).divide(total, 2, RoundingMode.HALF_UP), 2), "%"}));
                vComp.setText(concatObjects(new String[]{keys[1], " ", formatAmountScale(toBigDecimal(data.get(keys[1])).multiply(BigDecimal.valueOf(100.0)).divide(total, 2, RoundingMode.HALF_UP), 2), "%"}));
                // The stock share reveals cost, so it also needs canViewCost.
                if (canViewCost) vStockPpt.setText(concatObjects(new String[]{keys[2], " ", formatAmountScale(toBigDecimal(data.get(keys[2])).multiply(BigDecimal.valueOf(100.0)).divide(total, 2, RoundingMode.HALF_UP), 2), "%"}));
                else vStockPpt.setText(concatObjects(new String[]{keys[2], " ***"}));
            } else {
                vCashPpt.setText(concatObjects(new String[]{keys[0], " ***"}));
                vStockPpt.setText(concatObjects(new String[]{keys[2], " ***"}));
                vComp.setText(concatObjects(new String[]{keys[1], " ***"}));
            }

            me.setText(canViewAmount?formatAmount(data.get(keys[0])):"***元");
            // Stock value and purchases expose cost and need both flags. The other figures need
            // only canViewAmount.
            mStock.setText(canViewAmount&&canViewCost?formatAmount(data.get(keys[2])):"***元");
            mBank.setText(canViewAmount?formatAmount(data.get(keys[1])):"***元");

            mTodayIn.setText(canViewAmount?formatAmount(data.get(keys[3])):"***元");
            mTodayPay.setText(canViewAmount?formatAmount(data.get(keys[4])):"***元");

            mTodaySales.setText(canViewAmount?formatAmount(data.get(keys[5])):"***元");
            mTodayPurchase.setText(canViewAmount&&canViewCost?formatAmount(data.get(keys[6])):"***元");

            // The icons are in the same order as keys 0-2, so each icon is tinted with its pie
            // slice colour below.
            View[] icons = new View[]{rootView.findViewById(R.id.icon_cash), rootView.findViewById(R.id.icon_bank), rootView.findViewById(R.id.icon_stock)};
            charts[0] = new XYMultipleSeriesRenderer();
            CategorySeries categoryDataset = new CategorySeries("");
            styleChartDefault(charts[0]);
            // Colour 0 is fully transparent, so the pie is drawn over the layout's own background.
            charts[0].setMarginsColor(0);
            charts[0].setBackgroundColor(0);
            for (int i = 0; i < 3; i++) {
                // The pie takes absolute values, because a negative slice cannot be drawn. The
                // percentage labels above still show the sign.
                categoryDataset.add(keys[i], toBigDecimal(data.get(keys[i])).abs().doubleValue());
                SimpleSeriesRenderer rd = new SimpleSeriesRenderer();
                rd.setStroke(BasicStroke.SOLID);
                // pieColors needs at least three entries, one for each balance.
                rd.setColor(pieColors[i]);
                icons[i].getBackground().setColorFilter(pieColors[i], PorterDuff.Mode.SRC_OVER);
                rd.setShowLegendItem(false);
                charts[0].addSeriesRenderer(rd);
            }
            RelativeLayout mLayout = (RelativeLayout) rootView.findViewById(R.id.graph_layout);
            GraphicalView mChartView = ChartFactory.getPieChartView(getActivity(), categoryDataset, charts[0]);
            mLayout.addView(mChartView);
            mChartView.repaint();
            ViewGroup mBarLayout = (LinearLayout) rootView.findViewById(R.id.today_bar);
            series[1] = new XYMultipleSeriesDataset();
            charts[1] = new XYMultipleSeriesRenderer();
            for (int i = 0; i < 2; i++) {
                // maxValue and minValue start at zero, so the axis always includes zero. For
                // receipts 500 and payments 1200, max becomes 1200 and min stays 0, giving a y
                // range of -200 to 1400 below.
                maxValue = maxValue.compareTo(toBigDecimal(data.get(keys[i + 3]))) < 0 ? toBigDecimal(data.get(keys[i + 3])) : maxValue;
                minValue = minValue.compareTo(toBigDecimal(data.get(keys[i + 3]))) > 0 ? toBigDecimal(data.get(keys[i + 3])) : minValue;
                XYSeries chartSeries = new XYSeries("");
                // Each bar is its own series at x = 1 or 2, so each can get its own colour and the
                // click handlers can map an x value to a series index. The value is rounded
                // half-up to BillUtils.rateScale places first.
                chartSeries.add(i + 1.0, toBigDecimal(data.get(keys[i + 3])).setScale(BillUtils.rateScale, RoundingMode.HALF_UP).doubleValue());
                series[1].addSeries(chartSeries);
                XYSeriesRenderer renderer = new XYSeriesRenderer();
                renderer.setShowLegendItem(false);
                renderer.setColor(barColors[i]);
                // Bar values are drawn only with the amount permission. The click toast applies
                // the same mask.
                if (canViewAmount) renderer.setDisplayChartValues(true);
                renderer.setChartValuesTextSize(12 * getResources().getDisplayMetrics().density);
                renderer.setFillPoints(true);
                renderer.setChartValuesFormat(decimalFormat);
                charts[1].addSeriesRenderer(renderer);
                // Labels the bar's x position with its key, and the click handlers read this label
                // back for the toast.
                charts[1].addXTextLabel(i + 1.0, keys[i + 3]);
            }

            // Integer arithmetic on a fifth of the screen width. For example, 1080 px gives 216,
            // which is then divided by series[1].getSeriesCount(). The same width is reused for the second bar
            // chart.
            int width = (int) (getActivity().getResources().getDisplayMetrics().widthPixels * 4 / 20) / series[1].getSeriesCount();
            styleChartAxis(charts[1]);
            charts[1].setMarginsColor(0);
            charts[1].setBarWidth(width);
            charts[1].setFitBars(true);
            charts[1].setBarSpacing(1.0);
            charts[1].setXLabels(1);
            // The x range 0 to 3 leaves a unit of space on each side of the bars at 1 and 2. The
            // 200 padding keeps bars and value labels off the plot edges.
            charts[1].setRange(new double[]{0, 3, minValue.doubleValue() - 200, maxValue.doubleValue() + 200});
            charts[1].setXLabelsPadding(8 * getResources().getDisplayMetrics().density);
            if (getActivity() != null) {
                charts[1].setChartTitleTextSize(15 * getResources().getDisplayMetrics().density);
                charts[1].setLabelsTextSize(15 * getResources().getDisplayMetrics().density);
                charts[1].setMargins(new int[]{(int) (12 * getResources().getDisplayMetrics().density), (int) (10 * getResources().getDisplayMetrics().density), 5, 5});
            }
            GraphicalView chartView = ChartFactory.getBarChartView(getActivity(), series[1], charts[1], BarChart.Type.STACKED);
            mBarLayout.addView(chartView);
            chartView.repaint();
            // The handler gets the chart view itself because getCurrentSeriesAndPoint reports the
            // bar at the last touch on that view.
            chartView.setOnClickListener(v -> onBarChartClick(chartView, v));
            ViewGroup mTotalLayout = (LinearLayout) rootView.findViewById(R.id.today_total);
            series[2] = new XYMultipleSeriesDataset();
            charts[2] = new XYMultipleSeriesRenderer();
            // Resets the extremes so the sales chart's range does not take in receipts or
            // payments.
            maxValue = minValue = BigDecimal.ZERO;
            for (int i = 0; i < 2; i++) {
                maxValue = maxValue.compareTo(toBigDecimal(data.get(keys[i + 5]))) < 0 ? toBigDecimal(data.get(keys[i + 5])) : maxValue;
                minValue = minValue.compareTo(toBigDecimal(data.get(keys[i + 5]))) > 0 ? toBigDecimal(data.get(keys[i + 5])) : minValue;
                XYSeries chartSeries = new XYSeries("");
                chartSeries.add(i + 1.0, toBigDecimal(data.get(keys[i + 5])).setScale(BillUtils.rateScale, RoundingMode.HALF_UP).doubleValue());
                series[2].addSeries(chartSeries);
                XYSeriesRenderer renderer = new XYSeriesRenderer();
                renderer.setShowLegendItem(false);
                renderer.setColor(barColors[i]);
                renderer.setFillPoints(true);
                // purchases also need the cost permission
                if (i == 1 ? canViewAmount && canViewCost : canViewAmount) renderer.setDisplayChartValues(true);
                renderer.setChartValuesTextSize(12 * getResources().getDisplayMetrics().density);
                renderer.setChartValuesFormat(decimalFormat);
                charts[2].addSeriesRenderer(renderer);
                charts[2].addXTextLabel(i + 1.0, keys[i + 5]);
            }
            styleChartAxis(charts[2]);
            charts[2].setXLabels(1);
            charts[2].setMarginsColor(0);
            charts[2].setBarWidth(width);
            charts[2].setBarSpacing(2.0);
            // Same layout as the first bar chart, but with 150 as padding.
            charts[2].setRange(new double[]{0, 3, minValue.doubleValue() - 150, maxValue.doubleValue() + 150});
            charts[2].setXLabelsPadding(8 * getResources().getDisplayMetrics().density);
            if (getActivity() != null) {
                charts[2].setChartTitleTextSize(15 * getResources().getDisplayMetrics().density);
                charts[2].setLabelsTextSize(15 * getResources().getDisplayMetrics().density);
                charts[2].setMargins(new int[]{(int) (12 * getResources().getDisplayMetrics().density), (int) (10 * getResources().getDisplayMetrics().density), 5, 5});
            }
            GraphicalView mTotalView = ChartFactory.getBarChartView(getActivity(), series[2], charts[2], BarChart.Type.STACKED);
            mTotalLayout.addView(mTotalView);
            mTotalView.repaint();
            mTotalView.setOnClickListener(v -> onTotalChartClick(mTotalView, v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Highlights the tapped sales or purchases bar in black and restores the others' colours.
     * Tapping empty space restores every bar.
     */
    private void onTotalChartClick(GraphicalView pieChartView, View v) {
        SeriesSelection seriesSelection = pieChartView.getCurrentSeriesAndPoint();
        if (seriesSelection != null) {
            for (int point = 1; point <= charts[2].getSeriesRendererCount(); point++) {
                // Truncating the selected x value to an int matches bar positions 1 and 2 to
                // renderer and series index point - 1.
                if ((int) seriesSelection.getXValue() == point) {
                    charts[2].getSeriesRendererAt(point - 1).setColor(Color.BLACK);
                    // Bar 2 is purchases, so its toast also needs canViewCost, in line with the
                    // purchase label in fillViews.
                    if (point == 2) {
                        showToast(getActivity(), charts[2].getXTextLabel(Double.valueOf(point)) + ":" + ((canViewAmount&&canViewCost)?formatAmount(series[2].getSeriesAt(point - 1).getY(0)):"***"));
                    } else showToast(getActivity(), charts[2].getXTextLabel(Double.valueOf(point)) + ":" + (canViewAmount?formatAmount(series[2].getSeriesAt(point - 1).getY(0)):"***"));
                    continue;
                }
                // The modulo keeps the index inside barColors if there are fewer colours than
                // bars, and gives each bar the same colour fillViews set.
                charts[2].getSeriesRendererAt(point - 1).setColor(barColors[(point - 1) % barColors.length]);
            }
        } else {
            for (int point = 0; point < charts[2].getSeriesRendererCount(); point++)
                charts[2].getSeriesRendererAt(point).setColor(barColors[point % barColors.length]);
        }
        pieChartView.repaint();
    }

    /**
     * Runs when the permission load finishes. Data is loaded only afterwards, so fillViews never
     * runs with the flags still at their default false values.
     */
    private void loadPermissions(BillLoader.PermissionMap result) {
        canViewAmount=result.get("查看金额权限");
        canViewCost=result.get("查看成本权限");
        loadData();
    }

    /**
     * Does the same highlighting and value toast for the receipts/payments chart, where both bars
     * need only canViewAmount.
     */
    private void onBarChartClick(GraphicalView pieChartView, View v) {
        SeriesSelection seriesSelection = pieChartView.getCurrentSeriesAndPoint();
        if (seriesSelection != null) {
            for (int point = 1; point <= charts[1].getSeriesRendererCount(); point++) {
                if ((int) seriesSelection.getXValue() == point) {
                    charts[1].getSeriesRendererAt(point - 1).setColor(Color.BLACK);
                    showToast(getActivity(), charts[1].getXTextLabel(Double.valueOf(point)) + ":" + (canViewAmount?formatAmount(Double.valueOf(series[1].getSeriesAt(point - 1).getY(0))):"***"));
                    continue;
                }
                charts[1].getSeriesRendererAt(point - 1).setColor(barColors[(point - 1) % barColors.length]);
            }
            pieChartView.repaint();
        } else {
            for (int point = 0; point < charts[1].getSeriesRendererCount(); point++)
                charts[1].getSeriesRendererAt(point).setColor(barColors[point % barColors.length]);
            pieChartView.repaint();
        }
    }

    /**
     * Queries one day's figures for the current user and date. Cached results only update keys,
     * while fresh results are also drawn, provided the fragment is still attached.
     */
    private void loadData() {
        DataCallback callback = new DataCallback() {
            @Override
            public void onDataLoaded(List data, String[] keys, boolean isCaching) {
                setKeys(keys);
                if (getActivity() != null && !isCaching)
                    for (Object m : data) fillViews((Map) m);
            }

            @Override
            public void onError(String error, Exception e) {
                // A failed load only shows the error, so keys may stay unset, and onHiddenChanged
                // will then retry when the fragment is shown again.
                showToast(getActivity(), error);
            }
        };
        dataCapture.query(callback, 15, date, BaseApplication.getUserID());
    }

    /**
     * Each button opens a detail list for the current date, so the list covers the same day as the
     * charts. Cash and bank open the same screen and differ only in the Callno extra.
     */
    public void onClick(View v) {
        Intent intent;
        int id = v.getId();
        if (id == R.id.cash_btn) {
            intent = new Intent(getActivity(), CashList.class);
            intent.putExtra("Callno", 16);
            intent.putExtra("date", date);
            intent.putExtra("title", "现金银行统计");
            startActivity(intent);
        } else if (id == R.id.bank_btn) {
            intent = new Intent(getActivity(), CashList.class);
            intent.putExtra("Callno", 17);
            intent.putExtra("date", date);
            intent.putExtra("title", "现金银行统计");
            startActivity(intent);
        } else if (id == R.id.stock_btn) {
            intent = new Intent(getActivity(), StockList.class);
            intent.putExtra("date", date);
            startActivity(intent);
        } else if (id == R.id.today_in_btn) {
            intent = new Intent(getActivity(), TodayIncome.class);
            intent.putExtra("title", "今日收款");
            intent.putExtra("date", date);
            intent.putExtra("Callno", 19);
            startActivity(intent);
        } else if (id == R.id.today_pay_btn) {
            intent = new Intent(getActivity(), TodayIncome.class);
            intent.putExtra("Callno", 20);
            intent.putExtra("date", date);
            intent.putExtra("title", "今日付款");
            startActivity(intent);
        } else if (id == R.id.today_sale_btn) {
            intent = new Intent(getActivity(), TodaySalePur.class);
            intent.putExtra("Callno", 21);
            intent.putExtra("date", date);
            intent.putExtra("title", "今日销售列表");
            startActivity(intent);
        } else if (id == R.id.today_purchase_btn) {
            intent = new Intent(getActivity(), TodaySalePur.class);
            intent.putExtra("Callno", 22);
            intent.putExtra("date", date);
            intent.putExtra("title", "今日采购列表");
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it, and onDestroyView detaches it again if a
        // parent still holds it.
        rootView = inflater.inflate(R.layout.graph_layout, container, false);
        // The colours come from resources here because fillViews indexes pieColors up to 2 and
        // barColors up to 1.
        pieColors = getResources().getIntArray(R.array.pieColor);
        barColors = getResources().getIntArray(R.array.barcolor);
        ImageButton me = (ImageButton) rootView.findViewById(R.id.cash_btn),
                bank = (ImageButton) rootView.findViewById(R.id.bank_btn),
                stock = (ImageButton) rootView.findViewById(R.id.stock_btn),
                todayIn = (ImageButton) rootView.findViewById(R.id.today_in_btn),
                todayPay = (ImageButton) rootView.findViewById(R.id.today_pay_btn),
                todaySale = (ImageButton) rootView.findViewById(R.id.today_sale_btn),
                todayPurchase = (ImageButton) rootView.findViewById(R.id.today_purchase_btn);
        stock.setOnClickListener(this);
        me.setOnClickListener(this);
        bank.setOnClickListener(this);
        todayIn.setOnClickListener(this);
        todayPay.setOnClickListener(this);
        todaySale.setOnClickListener(this);
        todayPurchase.setOnClickListener(this);

        // Starts the chain: permissions load first, and their callback then triggers the data
        // load.
        new BillLoader(this, "ordergoods").load(this::loadPermissions);
        return rootView;
    }

    public void onDestroyView() {
        super.onDestroyView();
        if (rootView.getParent() != null)
            ((ViewGroup) rootView.getParent()).removeView(rootView);
    }

    private void setKeys(String[] keys) {
        this.keys = keys;
    }

    /**
     * Stores the date before the visibility check, so a later reload and the detail screens still
     * use it even when no reload happens now.
     */
    public void onDateChanged(String newDate) {
        date = newDate;
        if (dataCapture == null || !isVisible()) return;
        // fillViews adds to these accumulators and compares against them, so they must be zero
        // before the next fill.
        maxValue = minValue = total = BigDecimal.ZERO;
        ((ViewGroup) rootView.findViewById(R.id.graph_layout)).removeAllViews();
        ((ViewGroup) rootView.findViewById(R.id.today_bar)).removeAllViews();
        ((ViewGroup) rootView.findViewById(R.id.today_total)).removeAllViews();
        for (XYMultipleSeriesDataset data : series) {
            if (data == null) break;
            data.clear();
        }
        // Strips labels and series renderers from each bar and pie renderer. The loop stops at the
        // first null slot, which is where it stops before fillViews has ever run.
        for (XYMultipleSeriesRenderer chart : charts) {
            if (chart == null) break;
            chart.clearXTextLabels();
            chart.clearYTextLabels();
            chart.removeAllRenderers();
        }
        // Reloads for the new date into the now empty containers.
        loadData();
    }

    public String getDate() {
        return date;
    }
}
