/*
 * Collects a goods name, a warehouse and, in mode two, a storage tray, then opens NowStockList
 * with them once the 库存状况表 permission is confirmed. The warehouse, tray and goods fields are
 * filled by picker screens started for a result, and onResultReceived tells their replies apart by
 * result code. stockId and trayId hold the chosen IDs, with 0 meaning none chosen, and a new
 * warehouse choice clears the tray. Text handed to setFocusedEditText is looked up through
 * queryTask to fill the goods name.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.lite.R;

import app.network.PriceSourceFactory;
import app.util.AppUtils;
import app.util.BillLoader;
import app.util.DialogUtils;
import app.util.ModeFlags;

import data.DataCallback;
import data.DataLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NowStockSearch extends BaseActivity implements View.OnClickListener {
    private TextView trayNameText;
    private TextView stockText;
    private EditText goodsNameEdit;
    private int stockId;
    private int trayId;
    /**
     * Goods lookup loader created in onCreate; setFocusedEditText depends on it.
     */
    private DataLoader queryTask;

    private void setupViews() {
        this.stockText = this.findViewById(R.id.stocktext);
        this.goodsNameEdit = this.findViewById(R.id.goodsname);
        this.trayNameText = this.findViewById(R.id.tray_name);
        this.stockText.setOnClickListener(this);
        this.findViewById(R.id.search).setOnClickListener(this);
        this.findViewById(R.id.reset).setOnClickListener(this);
        this.findViewById(R.id.imageView).setOnClickListener(this);
        this.trayNameText.setOnClickListener(this);
        // The tray row, the label's parent, is hidden unless mode two is active; 8 is View.GONE.
        if (!ModeFlags.isModeTwo()) {
            ((View) this.trayNameText.getParent()).setVisibility(8);
        }
    }

    /**
     * Shows a toast when 库存状况表 is not granted, and tells whether it is.
     */
    private boolean checkStockPermission(BillLoader.PermissionMap permissions) {
        if (!AppUtils.toBoolean(permissions.get("库存状况表"))) {
            DialogUtils.showToastRes(this, R.string.author_forbidden);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.reset) {
            // Reset puts the warehouse back to the 请选择 placeholder, empties the goods name and
            // tray, and zeroes both IDs.
            this.stockText.setText("请选择");
            this.goodsNameEdit.setText("");
            this.stockId = 0;
            this.trayId = 0;
            this.trayNameText.setText("");
        } else if (id == R.id.imageView) {
            Intent intent = new Intent(this, GoodsManage.class);
            intent.putExtra("choiceMode", true);
            this.startActivityWithResult(intent, 0);
        } else if (id == R.id.stocktext) {
            Intent intent = new Intent(this, EDchoiceActivility.class);
            intent.putExtra("callno", 62);
            intent.putExtra("title", "仓库选择列表");
            this.startActivityWithResult(intent, 0);
        } else if (id == R.id.tray_name) {
            Intent intent = new Intent(this, EDchoiceActivility.class);
            intent.putExtra("callno", 113);
            intent.putExtra("title", "货位选择列表");
            // The tray picker gets the current warehouse ID, which is 0 when no warehouse is
            // chosen.
            intent.putExtra("stockid", this.stockId);
            intent.putExtra("isStop", 0);
            intent.putExtra("goodsid", 0);
            this.startActivityWithResult(intent, 0);
        } else if (id == R.id.search) {
            final NowStockSearch self = this;
            // The permission check runs asynchronously and the list opens only when it allows it.
            new BillLoader(this, "ordergoods").load(permissions -> {
                if (!self.checkStockPermission(permissions)) {
                    return;
                }
                Intent intent = new Intent(self, NowStockList.class);
                Bundle extras = new Bundle();
                extras.putString("title", "实时库存列表");
                extras.putString("goodsname", self.goodsNameEdit.getText().toString());
                // The 请选择 placeholder is stripped, so an unchosen warehouse or tray is sent as an
                // empty name.
                extras.putString("stockname", self.stockText.getText().toString().replace("请选择", ""));
                extras.putInt("stockid", self.stockId);
                extras.putInt("trayID", self.trayId);
                extras.putString("trayName", self.trayNameText.getText().toString().replace("请选择", ""));
                intent.putExtras(extras);
                self.startActivity(intent);
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.titleText = "实时库存查询";
        this.titleClickable = false;
        this.actionVisible = false;
        // Created once here with type 1 and reused for every goods lookup.
        this.queryTask = PriceSourceFactory.create(this, 1);
        this.setupViews();
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);
        if (data == null || data.getExtras() == null) {
            return;
        }
        Bundle extras = data.getExtras();
        // Result code 12 is a goods pick and 113 a tray pick; any other code that carries extras
        // is taken as a warehouse pick.
        if (resultCode == 12) {
            this.goodsNameEdit.setText(extras.getString("goodsname"));
        } else if (resultCode == 113) {
            this.trayNameText.setText(data.getStringExtra("货位名称"));
            this.trayId = AppUtils.toInt(data.getStringExtra("货位ID"));
        } else {
            this.stockText.setText(extras.getString("名称"));
            this.stockId = AppUtils.toInt(extras.getString("仓库ID"));
            // A new warehouse clears the previously chosen tray and its ID.
            this.trayNameText.setText("");
            this.trayId = 0;
        }
    }

    @Override
    protected void setFocusedEditText(String text) {
        DataCallback callback = new DataCallback() {
            @Override
            public void onDataLoaded(List list, String[] labels, boolean complete) {
                // Only a result with complete false fills the goods name, taken from the first
                // row's 商品名称.
                if (!complete) {
                    Map data = (Map) list.get(0);
                    goodsNameEdit.setText((CharSequence) data.get("商品名称"));
                }
            }

            @Override
            public void onError(String message, Exception e) {
                DialogUtils.showToast(NowStockSearch.this, message);
            }
        };
        // Lookup parameters are positional: query code 12, three zeros, the entered text and the
        // user ID.
        List<Object> params = new ArrayList<Object>();
        params.add(12);
        params.add(0);
        params.add(0);
        params.add(0);
        params.add(text);
        params.add(BaseApplication.getUserID());
        this.queryTask.load(callback, params);
    }

    @Override
    protected void initToolbar() {
        this.toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
    }

    @Override
    protected void setContentLayout() {
        this.setContentView(R.layout.nowstocklayout);
    }
}
