/*
 * Shows ranking rows in two lists, filling them from a ranking query once permissions are known,
 * with a header row that opens a filter screen. Creating the view starts a permission load, and
 * its callback records whether amounts may be shown. The callback then either starts the ranking
 * load or re-attaches item views kept from an earlier view. Each loaded row is inflated, placed by
 * its period column and stored in rows as a one-entry map from that period to its view, so a
 * recreated view reuses those views instead of loading again. Tapping a row opens a detail screen
 * chosen by the row's type name.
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
import com.fensatra.t1fxzyb.activity.RankingNewMember;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;

import app.network.PriceSourceFactory;

import data.DataCallback;
import data.DataLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankGoodsFragment extends DataCaptureFragment {
	private LinearLayout custLayout;
	private LinearLayout todayLayout;
	private String[] keys;
	private boolean canViewAmount;
	/**
	 * Null until the first showRows call. Each element is a map with one key, the row's period
	 * label, whose value is the inflated item view. Nothing shown clears it, so it outlives
	 * onDestroyView.
	 */
	private List rows;
	/**
	 * Sent as the second query parameter; nothing shown changes it from 1.
	 */
	private int page = 1;
	private DataLoader loader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rank_goods, container, false);

		todayLayout = ((LinearLayout) view.findViewById(R.id.todaylayout));
		custLayout = ((LinearLayout) view.findViewById(R.id.cust));
		loader = PriceSourceFactory.create(this, 0);
		// showRows runs only from this callback, so canViewAmount is set before any item text is
		// built.
		new BillLoader(this, "ordergoods").load(perm -> onPermissionLoaded(perm));

		LinearLayout llr = (LinearLayout) view.findViewById(R.id.rank_layout);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.topMargin = 1;
		View item = View.inflate(getActivity(), R.layout.ranking_item, null);
		TextView tvTypeName = (TextView) item.findViewById(R.id.typename);

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvTypeName.getLayoutParams();
		lp.weight = 1;
		tvTypeName.setLayoutParams(lp);
		tvTypeName.setText("往来单位排行榜");
		item.findViewById(R.id.imageButton).setOnClickListener(v -> onMoreClicked(v));
		// Index 0 keeps the header above every ranking row added later.
		llr.addView(item, 0, llp);
		return view;
	}
	private void onPermissionLoaded(BillLoader.PermissionMap perms) {
		this.canViewAmount = perms.get("查看金额权限");
		showRows();
	}

	private void onMoreClicked(View view) {
		new BillLoader(this, "ordergoods").load(perms -> openPastUnitRanking(perms));
	}

	@Override
	public void onDestroyView() {
		// The stored item views must lose their parent here, because Android's addView throws if a
		// child already has one, and showRows adds these same views to the next layouts.
		custLayout.removeAllViews();
		todayLayout.removeAllViews();
		super.onDestroyView();
	}

	private void openPastUnitRanking(BillLoader.PermissionMap perms) {
		if (AppUtils.toBoolean(perms.get("往来单位排行榜"))) {
			Intent it = new Intent(getActivity(), BaseFragmentActivity.class);
			it.putExtra("name", "往来单位排行榜");
			it.putExtra("className", BillFilterFragment.class.getCanonicalName());
			startActivity(it);
		} else {
			DialogUtils.showToastRes(this.getActivity(), R.string.author_forbidden);
		}
	}

	public void loadRanking() {
		DataCallback cb = new DataCallback() {
			@Override
			public void onDataLoaded(List dataList, String[] columns, boolean fromCache) {
				keys = columns;
				boolean isEmpty = BillUtils.isEmptyValue(rows);
				// Cached results are ignored, and so are results arriving after rows already holds
				// items, so a repeated delivery adds no duplicate rows. showRows empties rows just
				// before loading, so the first fresh result passes.
				if (!fromCache && RankGoodsFragment.this.getActivity() != null && isEmpty) {
					for (Map map : (List<Map>) dataList) {
						addRankItem(map);
					}
				}
			}
			@Override
			public void onError(String message, Exception e) {
				// The error toast appears only while the fragment is visible to the user.
				if (RankGoodsFragment.this.getUserVisibleHint()) {
					DialogUtils.showToast(RankGoodsFragment.this.getActivity(), message);
				}
			}
		};
		// The query takes four values in this order: the call number 43 (also sent as callno for
		// detail screens), the page, the current time and the user id.
		List params = new ArrayList<>();
		params.add(43);
		params.add(page);
		params.add(new Date());
		params.add(BaseApplication.getUserID());
		loader.load(cb, params);
	}
  // Re-attaches the item views built earlier, or loads the ranking on first show
  private void showRows() {
  	if (rows == null || rows.isEmpty())
  	{
  		rows = new ArrayList<>();
			loadRanking();
		} else {
			for (Map row : (List<Map>) rows) {
				// A view stored under 今日 goes back to the today list and one under 本月 goes to the
				// month list.
				if (row.get("今日") != null) {
					View v = (View) row.get("今日");
					todayLayout.addView(v);
				} else if (row.get("本月") != null) {
					View v = (View) row.get("本月");
					custLayout.addView(v);
				}
			}
		}
	}

	public void addRankItem(Map map) {
		if (this.getActivity() == null) return;
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.topMargin = 1;
		View item = View.inflate(getActivity(), R.layout.ranking_item, null);
		TextView tvTypeName = (TextView) item.findViewById(R.id.typename);
		TextView tvName = (TextView) item.findViewById(R.id.name);
		TextView tvNumber = (TextView) item.findViewById(R.id.number);
		TextView tvMoney = (TextView) item.findViewById(R.id.money);
		ImageButton ibtnGo = (ImageButton) item.findViewById(R.id.imageButton);
		ibtnGo.setOnClickListener(v -> onRankItemClick(map, v));

		// Column roles as used here: keys[0] is the period, [1] the type name, [2] the name, [3]
		// the amount and [4] the quantity.
		tvTypeName.setText((CharSequence) map.get(keys[1]));
		tvName.setText((CharSequence) map.get(keys[2]));
		tvNumber.setText(String.format("数量:%s", AppUtils.formatAmountScale(map.get(keys[4]), BillUtils.amountScale)));
		tvMoney.setText(String.format("金额:%s", canViewAmount ? AppUtils.formatAmount(map.get(keys[3])) : "***"));
		// New-member rows keep the quantity but blank the amount line.
		if (((String) map.get(keys[1])).contains("新增会员")) {
			tvNumber.setText(String.format("数量:%s", AppUtils.formatAmountScale(map.get(keys[4]), BillUtils.amountScale)));
			tvMoney.setText("");
		}
		if (((String) map.get(keys[1])).contains("欠款")) {
			tvNumber.setVisibility(View.GONE);
		}

		// Only the exact label 本月 selects the month list; any other period goes to the today list.
		if (((String) map.get(keys[0])).equals("本月")) {
			custLayout.addView(item, llp);
		} else {
			todayLayout.addView(item, llp);
		}
		Map datas = new HashMap();
		datas.put((String) map.get(keys[0]), item);
		rows.add(datas);
	}
private void onRankItemClick(Map map, View v) {
	if (((String) map.get(keys[1])).contains("新增会员")) {
		Intent it = new Intent(getActivity(), RankingNewMember.class);
		it.putExtra("type", 17);
		// queryType is sent only for month rows; other rows send no queryType.
		if (((String) map.get(keys[0])).contains("本月")) {
			it.putExtra("queryType", 2);
		}
		it.putExtra("title", "新增会员列表");
		startActivity(it);
	} else {
		Intent it = new Intent(getActivity(), RankingMore.class);
		it.putExtra("typename", (String) map.get(keys[1]));
		it.putExtra("datelimit", (String) map.get(keys[0]));
		// The title joins the period and the type name with 最大 and 最多 removed, plus 排行; for period
		// 今日 and type A最多B, it is 今日AB排行.
		String title = (String) map.get(keys[0])
				+ ((String) map.get(keys[1])).replace("最大", "").replace("最多", "") + "排行";
		it.putExtra("title", title);
		it.putExtra("callno", 43);
		startActivity(it);
	}
}

}
