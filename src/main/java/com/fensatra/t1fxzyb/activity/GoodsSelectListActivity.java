package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.bill.BillItem;
import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ListParcelable;

/**
 * The goods list of a bill: the goods screen (GoodsManage, Call 12) where a tap takes the goods
 * into the bill. The bill's bundle comes in BillUtils.cachedBundle ("single" true returns at the
 * first tap; otherwise taps collect the goods and the action button returns them). The goods go
 * back with result code 12 as "select", one row map per goods with its quantity.
 */
public class GoodsSelectListActivity extends GoodsManage {
    private final Map<String, Map<String, Object>> selected = new LinkedHashMap<>();
    private boolean single;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = BillUtils.cachedBundle != null ? BillUtils.cachedBundle : new Bundle();
        single = args.getBoolean("single", true);
        titleText = "商品选择";
    }

    @Override
    public void onListItemClick(int position) {
        Map<String, Object> goods = listAdapter.getItem(position);
        if (goods == null) return;
        select(toRow(goods, 1.0));
        if (single) {
            returnSelected();
        } else {
            DialogUtils.showToast(this, "已选择" + selected.size() + "种商品");
        }
    }

    @Override
    protected void onActionViewClicked() {
        if (selected.isEmpty()) {
            DialogUtils.showToast(this, "你还未选择商品");
            return;
        }
        returnSelected();
    }

    /** Takes the row (or its new quantity when already taken); a quantity of 0 drops it. */
    void select(Map<String, Object> row) {
        String id = BillUtils.nullToEmpty(row.get("商品ID"));
        if (AppUtils.toBigDecimal(row.get("数量")).doubleValue() <= 0) {
            selected.remove(id);
        } else {
            selected.put(id, row);
        }
    }

    /** The bill row of a goods of the list. */
    private static Map<String, Object> toRow(Map<String, Object> goods, double quantity) {
        Map<String, Object> row = new HashMap<>(goods);
        row.put("商品ID", BillUtils.nullToEmpty(goods.get("s_ID")));
        row.put("名称", BillUtils.nullToEmpty(goods.get("商品名称")));
        if (!row.containsKey("商品编码")) row.put("商品编码", BillUtils.nullToEmpty(goods.get("编码")));
        // the list counts and prices the goods in its base unit
        if (!row.containsKey("换算率")) row.put("换算率", "1");
        row.put("数量", String.valueOf(quantity));
        return row;
    }

    private void returnSelected() {
        Intent data = new Intent();
        data.putExtra("select", new ListParcelable(new ArrayList<>(selected.values())));
        setResult(12, data);
        BillUtils.cachedBundle = null;
        finish();
    }

    /** The goods rows with a quantity box. */
    public static final class ItemAdapter {
        private ItemAdapter() {
        }

        public static final class ItemHolder {
            private ItemHolder() {
            }

            /**
             * When the quantity box of a row loses focus, the quantity typed is taken into the
             * selection; the image shows whether the row is selected.
             */
            public static void onEditFocusChange(EditText editText, GoodsSelectListActivity activity, BillItem billItem, int position, int index, ImageView imageView, View view, boolean hasFocus) {
                if (hasFocus) return;
                double quantity = AppUtils.toBigDecimal(editText.getText().toString()).doubleValue();
                billItem.set数量(quantity);
                Map<String, Object> row = new HashMap<>(billItem);
                row.put("数量", String.valueOf(quantity));
                activity.select(row);
                imageView.setSelected(quantity > 0);
            }
        }
    }
}
