/*
 * Shows paged stock detail for one goods item, filtered by the stock and tray IDs from the intent,
 * in one of three units. Tapping the title opens a popup whose today, week and month entries are
 * relabeled as the base unit and two auxiliary units. Picking one sets the unit type, clears the
 * list and reloads from page one. Each non-empty page is appended and advances the page number,
 * which onLoadMore uses for the next request.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import adapter.InventoryAdapter;

import app.ui.PopupHelper;

import com.fensatra.lite.R;

import java.util.ArrayList;
import java.util.List;

public class StockListDetal extends BaseListActivity implements View.OnClickListener {
  private InventoryAdapter adapter;
  private String goodsId;
  private int pageSize;
  private int pageNo;
  /**
   * Popup for choosing the unit, separate from the inherited presenter that sends requests.
   */
  private PopupHelper presenter4;
  private int stockId;
    private int trayId;


    /**
     * Unit type sent with each request: 0 for the base unit, 1 for auxiliary unit 1, 2 for
     * auxiliary unit 2.
     */
    private int dwType;

    @Override
    public void onClick(View view) {
    int id = view.getId();
    // Every choice reloads from page one, even when it matches the current unit.
    if (id == R.id.today) {
      this.presenter4.dismiss();
      this.adapter.clearItems();
      this.pageNo = 1;
      this.dwType=0;
      this.requestDetail();
    } else if (id == R.id.week) {
      this.presenter4.dismiss();
      this.adapter.clearItems();
      this.pageNo = 1;
      this.dwType=1;
      this.requestDetail();
    } else if (id == R.id.month) {
      this.presenter4.dismiss();
      this.adapter.clearItems();
      this.pageNo = 1;
      this.dwType=2;
      this.requestDetail();
    }
  }

  private void requestDetail() {
    // Positional request: code 92, goods ID, user ID, page size, page number, stock ID, tray ID,
    // then unit type. The order must match what the presenter expects.
    List params = new ArrayList();
    params.add(92);
    params.add(this.goodsId);
    params.add(BaseApplication.getUserID());
    params.add(this.pageSize);
    params.add(this.pageNo);
    params.add(this.stockId);
    params.add(this.trayId);
    params.add(this.dwType);
    this.presenter.request(this, params);
  }

  /**
   * These defaults apply before onCreate runs, and onCreate then replaces dwType with the intent's
   * value.
   */
  public StockListDetal() {
    this.pageSize = 20;
    this.pageNo = 1;
    this.presenter4 = PopupHelper.create();
    this.dwType = 0;
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    this.titleText = "库存列表";
    this.goodsId = this.getIntent().getStringExtra("goodsid");
    // Missing stock, tray or unit extras fall back to 0, while a missing goods ID leaves goodsId
    // null.
    this.stockId = this.getIntent().getIntExtra("stockID", 0);
      this.trayId = this.getIntent().getIntExtra("trayID", 0);

      this.dwType = this.getIntent().getIntExtra("dwType", 0);

    this.actionVisible = false;
    this.titleClickable = true;
    this.filterVisible = false;
    this.loadMoreEnabled = true;
    this.showSelectLayout = false;
    this.adapter = new InventoryAdapter(this);
    this.adapter.setGravity(3);
    this.adapter.setColumnCount(3);
    View popView = this.getLayoutInflater().inflate(R.layout.popdate, null);
    ((TextView) popView.findViewById(R.id.today)).setText("基本单位");
    ((TextView) popView.findViewById(R.id.week)).setText("辅助单位1");
    ((TextView) popView.findViewById(R.id.month)).setText("辅助单位2");
    this.presenter4.setClickListener(this);
    this.presenter4.setContentView(popView);
    this.requestDetail();
  }

  @Override
  protected void onTitleClicked() {
    super.onTitleClicked();
    this.presenter4.show(this.titleView);
  }

  @Override
  public void onSearchKeys(String[] values) {
    super.onSearchKeys(values);
    this.adapter.setFooterValues(values);
  }

  @Override
  protected void onLoadMore() {
    super.onLoadMore();
    this.requestDetail();
  }

  @Override
  protected void loadData() {
    this.adapter.attachToListView(this.listView, false);
    this.listView.setAdapter(this.adapter);
  }

  @Override
  public void onDataLoaded(List list, String[] columns, boolean noData) {
    super.onDataLoaded(list, columns, noData);
    // An empty result leaves the page number unchanged, so the next load-more asks for the same
    // page again.
    if (!noData) {
      ++this.pageNo;
      this.adapter.addAll(list);
    }
  }
}
