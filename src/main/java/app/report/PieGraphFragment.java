/*
 * Shows one report's breakdown as a pie chart with a coloured legend row for each slice, or as a
 * list when there are too many rows or when the view is toggled. onCreateView builds an empty
 * series and renderer, loads the permission flags and requests the rows. The data callback then
 * adds a slice, a slice renderer, a legend row and a share of a running total for each row. The
 * type set through setType decides the request parameters, which key columns are read and how
 * amounts are masked. playAnimation flips the container and swaps between chart and list, and
 * setDate clears everything that was added before it reloads.
 */
package app.report;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import adapter.BalanceAdapter;
import app.util.BillLoader;
import app.network.PriceSourceFactory;
import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;
import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import data.DataCallback;
import data.DataLoader;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The type must be set through setType before the view is created, because onCreateView reads it
 * for the adapter mode and for whether tipsInfo is shown.
 */
public class PieGraphFragment extends BaseFragment {

	/**
	 * This index into pieColors for the next slice only ever grows, so once the palette is used
	 * up, every later slice gets a random colour.
	 */
	private int colorIndex = 0;
	/**
	 * Holds the rows of the last load, each read as a Map through the column names in keys; a
	 * slice index is also an index into this list.
	 */
	private List dataList;
	private BalanceAdapter adapter;
	private XYMultipleSeriesRenderer renderer;
	private CategorySeries series;
	private GraphicalView chartView;
	/**
	 * Types 3, 4 and 5 select the request parameters; type 4 reads the name from keys[1] and the
	 * amount from keys[2], and the other types read keys[2] and keys[3].
	 */
	private int type = 0;
	private LinearLayout chartLayout, tipsContainer;
	private String[] keys;
	/**
	 * Is false while the chart is shown and true once showListView has put the list in its place.
	 */
	private boolean pieMode = false;
	private ScrollView scrollView;
	/**
	 * The sum of the absolute amounts of every row added; the chart is drawn only when it is
	 * positive.
	 */
	private BigDecimal total = BigDecimal.ZERO;
	private TextView tipsInfo;
	private boolean showAmount, showCost;
	private final Random random = new Random();
	private DataLoader dataRequester;
	// 一些默认颜色，当需要绘制的项目超过所有颜色数时，随机生成
	private static int[] pieColors;
	private String date = BillUtils.dateFormat.format(BaseApplication.getServerDate());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.piegraph, container, false);
		// The palette is static, so every instance shares it, and it must be loaded before
		// loadData because the callback reads its length.
		pieColors = getResources().getIntArray(R.array.pieColor);
		scrollView = (ScrollView) v.findViewById(R.id.scrollView);
		dataList = new ArrayList<>();
		tipsInfo = (TextView) v.findViewById(R.id.tipsinfo);
		adapter = new BalanceAdapter(getActivity());
		adapter.setMode(type);
		if (type == 4) {
			tipsInfo.setVisibility(View.GONE);
		}
		chartLayout =  v.findViewById(R.id.layout);
		tipsContainer =  v.findViewById(R.id.tips);
		renderer = new XYMultipleSeriesRenderer();
		series = new CategorySeries("");
		AppUtils.styleChartDefault(renderer);
		renderer.setClickEnabled(true);
		dataRequester = PriceSourceFactory.create(this, 1);
		if (getActivity() != null)
			renderer.setLabelsTextSize(16 * getResources().getDisplayMetrics().density);
		new BillLoader(this,"ordergoods").load(map -> applyPermissions(map));
		refreshTitleIcon();
		loadData();
		return v;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Reloads only when no rows are held, because the callback appends slices and legend rows
		// rather than replacing them.
		if (!hidden && BillUtils.isEmptyValue(dataList))
			loadData();
		if (!hidden)
			refreshTitleIcon();
	}

	private void refreshTitleIcon() {
		if (pieMode) {
			((BaseActivity) getActivity()).setActionIcon(R.drawable.stock_capital_occupy_pie);
		} else {
			((BaseActivity) getActivity()).setActionIcon(R.drawable.stock_capital_occupy_list);
		}
	}

	private void applyPermissions(BillLoader.PermissionMap map) {
		showAmount = map.get("查看金额权限");
		showCost = map.get("查看成本权限");
		// Outside type 3, amounts are shown only with both permissions; for example, amount true
		// and cost false gives false, so every amount shows as ***.
		if (type != 3)
			showAmount &= showCost;
	}

	private void loadData() {
		DataCallback callback = new DataCallback() {
			@Override
			public void onDataLoaded(List list, String[] keys, boolean hasError) {
				// The rows and keys are stored before the error check, so a failed load still
				// replaces the held list.
				dataList = list;
				PieGraphFragment.this.keys = keys;
				if (hasError) {
					DialogUtils.showMessage(getActivity(), "没有获取到有效的数据");
					return;
				}
				// With more than 300 rows, no slices or legend rows are built and the list is
				// shown instead.
				if (list.size() > 300) {
					DialogUtils.showMessage(getActivity(), "数据量过大，无法绘制图形，将以列表形式显示");
					showListView();
				} else {
					SimpleSeriesRenderer r;
					for (Object objItem : list) {
						// 优先使用默认颜色，用完后随机生成
						int info = colorIndex < pieColors.length ? pieColors[colorIndex++]
								: Color.argb(255, random.nextInt(250), random.nextInt(250), random.nextInt(250));
						// One renderer is added per row, so renderer i, series point i and
						// dataList row i stay aligned, which onPointClicked relies on.
						r = new SimpleSeriesRenderer();
						r.setStroke(BasicStroke.SOLID);
						r.setColor(info);
						r.setDisplayChartValues(true);
						renderer.addSeriesRenderer(r);
						Map item = (Map) objItem;
						Double value;
						String str;
						if (type == 4) {
							total = total.add(AppUtils.toBigDecimal(item.get(keys[2])).abs());
							// The slice uses the absolute amount, so -120.5 gives a slice of 120.5
							// while the legend formats the signed value.
							value = AppUtils.toBigDecimal(item.get(keys[2])).abs().doubleValue();
							series.add((String) item.get(keys[1]), value);
							str = (String) item.get(keys[1]) + ":" + (showAmount ? (showCost ? AppUtils.formatAmount(item.get(keys[2]))
									: "***") : "***");
						} else {
							total = total.add(AppUtils.toBigDecimal(item.get(keys[3])).abs());
							value = AppUtils.toBigDecimal(item.get(keys[3])).abs().doubleValue();
							series.add((String) item.get(keys[2]), value);
							str = (String) item.get(keys[2]) + ":" + (showAmount ? AppUtils.formatAmount(item.get(keys[3]))
									: "***");
						}
						SpannableStringBuilder spanStr = new SpannableStringBuilder(str);
						// The span runs from the colon to the end, so in "Rent:100" only ":100"
						// takes the slice colour.
						spanStr.setSpan(new ForegroundColorSpan(info), str.indexOf(":"), str.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						View colorView = View.inflate(getActivity(), R.layout.tipslayout, null);
						colorView.findViewById(R.id.view).getBackground().setColorFilter(info, PorterDuff.Mode.SRC_OVER);
						((TextView) colorView.findViewById(R.id.textView)).setText(spanStr);
						tipsContainer.addView(colorView);
					}
					// 总额大于0时才绘制饼图
					if (total.doubleValue() > 0) {
						chartView = ChartFactory.getPieChartView(getActivity(), series, renderer);
						chartLayout.addView(chartView);
						chartView.repaint();
						// Clicks select a slice through the same row index that was used when the
						// slices were built.
						chartView.setOnClickListener(v -> onPointClicked(keys, v));
					}
				}
			}

			@Override
			public void onError(String info, Exception error) {
				DialogUtils.showMessage(getActivity(), info);
			}

			private void onPointClicked(String[] keys, View v) {
				// A null selection means no slice was under the touch, and then nothing changes.
				SeriesSelection seleSeries = chartView.getCurrentSeriesAndPoint();
				if (seleSeries != null) {
					// Highlights only the chosen slice and clears the highlight on all the others
					// before the repaint.
					for (int i = 0; i < series.getItemCount(); i++)
						renderer.getSeriesRendererAt(i).setHighlighted(i == seleSeries.getPointIndex());
					chartView.repaint();
					if (type == 4) {
						DialogUtils.showMessage(getActivity(), series.getCategory(seleSeries.getPointIndex())
								+ ":"
								+ (showAmount && showCost ? AppUtils.formatAmount(((Map) dataList.get(seleSeries.getPointIndex()))
								.get(keys[2])) : "***"));
					} else {
						DialogUtils.showMessage(getActivity(), series.getCategory(seleSeries.getPointIndex())
								+ ":"
								+ (showAmount ? AppUtils.formatAmount(((Map) dataList.get(seleSeries
								.getPointIndex())).get(keys[3])) : "***"));
					}
				}
			}
		};
		// Each parameter list starts with a number, then the date (not for type 4), then the user
		// ID; any other type sends an empty list.
		List params = new ArrayList<>();
		switch (type) {
		case 3:
			tipsInfo.setText("当前收入的占比分析");
			params.add(38);
			params.add(date);
			params.add(BaseApplication.getUserID());
			break;
		case 4:
			params.add(52);
			params.add(BaseApplication.getUserID());
			break;
		case 5:
			tipsInfo.setText("当前费用的占比分析");
			params.add(35);
			params.add(date);
			params.add(BaseApplication.getUserID());
			break;
		}
		dataRequester.request(callback, params);
	}

	private void showListView() {
		scrollView.setVisibility(View.GONE);
		// Child 0 is the chart when one was drawn, so the list takes its place.
		if (chartLayout.getChildCount() > 0)
			chartLayout.removeViewAt(0);
		ListView listView = new ListView(getActivity());
		chartLayout.addView(listView);
		adapter.attachToListView(listView, false);
		adapter.setFooterValues(keys);
		adapter.setItems(dataList);
		listView.setAdapter(adapter);
		// Marks the list as showing, so the next playAnimation rebuilds the chart.
		pieMode = true;
		refreshTitleIcon();
	}

	public void playAnimation() {
		// Shrinks the parent to zero width in 300 ms and then reverses it, so the swap in
		// onAnimationRepeat happens while the view is collapsed.
		ObjectAnimator animator = ObjectAnimator.ofFloat(chartLayout.getParent(), "scaleX", 1.0f, 0.0f);
		animator.setDuration(300);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.setRepeatCount(1);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				if (!pieMode) {
					showListView();
				} else if (!BillUtils.isEmptyValue(dataList) && dataList.size() < 300) {
					scrollView.setVisibility(View.VISIBLE);
					// The list was added after the chart, so index 1 is removed first to keep
					// index 0 pointing at the chart.
					if (chartLayout.getChildCount() > 1) {
						chartLayout.removeViewAt(1);
						chartLayout.removeViewAt(0);
					}
					// The new chart view reuses the same series and renderer, so the slices,
					// colours and highlight state stay as they were.
					chartView = ChartFactory.getPieChartView(getActivity(), series, renderer);
					chartLayout.addView(chartView);
					chartView.repaint();
					pieMode = false;
					chartView.setOnClickListener(v -> onPointClicked(v));
					refreshTitleIcon();
				}
			}

			// This works like the callback's click handler, but it reads the keys field instead of
			// a captured parameter.
			private void onPointClicked(View v) {
				SeriesSelection seleSeries = chartView.getCurrentSeriesAndPoint();
				if (seleSeries != null) {
					for (int i = 0; i < series.getItemCount(); i++)
						renderer.getSeriesRendererAt(i).setHighlighted(i == seleSeries.getPointIndex());
					chartView.repaint();
					if (type == 4) {
						DialogUtils.showMessage(getActivity(),
								series.getCategory(seleSeries.getPointIndex())
										+ ":"
										+ (showAmount && showCost ? AppUtils.formatAmount(((Map) dataList
										.get(seleSeries.getPointIndex())).get(keys[2])) : "***"));
					} else {
						DialogUtils.showMessage(getActivity(), series.getCategory(seleSeries.getPointIndex())
								+ ":"
								+ (showAmount ? AppUtils.formatAmount(((Map) dataList.get(seleSeries
								.getPointIndex())).get(keys[3])) : "***"));
					}
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animator.start();
	}

	public void setDate(String date) {
		this.date = date;
		// 只有在已初始化且可见时才重新加载数据
		if (dataRequester != null && isVisible()) {
			// onDataLoaded adds onto total, slices and legend rows, so all are cleared before the
			// next load, also when the last load drew no chart.
			total = BigDecimal.ZERO;
			tipsContainer.removeAllViews();
			series.clear();
			renderer.removeAllRenderers();
			if (chartView != null) {
				// The chart is repainted with the now empty series before it is detached; a new
				// chart is added when the next load succeeds.
				chartView.repaint();
				chartLayout.removeView(chartView);
			}
			loadData();
		}
	}

	public String getDate() {
		return date;
	}

	/**
	 * Returns the held list itself, which is null until onCreateView has run.
	 */
	public List getList() {
		return dataList;
	}

	/**
	 * Returns the fragment so that the call can be chained when the fragment is created.
	 */
	public Fragment setType(int type) {
		this.type = type;
		return this;
	}
}
