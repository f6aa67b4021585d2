/*
 * Shows a read-only list of bill goods lines with batch details: batch number, production date,
 * expiry date, shelf life and batch bill code. When ModeFlags.isModeTwo() is true, it also shows a
 * tappable serial-number line. Before the base class builds each BillItem, toGoodsItem copies one
 * map key into another. The anonymous adapter then binds each BillItem into the
 * item_goods_detail_list layout. Tapping a row copies the fragment arguments, adds display extras
 * and the whole item list, stores the bundle in the static BillUtils.cachedBundle and then starts
 * BillActivity with an intent that carries no extras.
 */
package billdetail;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BillActivity;
import com.fensatra.t1fxzyb.activity.SerialNumChoose;

import entry.BillShownItem;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ListParcelable;
import app.util.ModeFlags;

import app.bill.BillData;
import app.bill.BillItem;

import java.util.List;
import java.util.Map;

import app.report.BaseOrderListFragment;
import adapter.BaseListAdapter;

public class BatchDetailFragment extends BaseOrderListFragment {

    /**
     * Copies the value under "库存赠品" to "批次赠送标识" in the same map, changing it in place, so the base
     * conversion sees it under the new key. If the source key is absent, get returns null and that
     * null is what gets put. A non-String value makes the cast throw ClassCastException.
     */
    @Override
    public BillItem toGoodsItem(Map map) {
        map.put("批次赠送标识", (String) map.get("库存赠品"));
        return super.toGoodsItem(map);
    }

    /**
     * Opens BillActivity for the tapped line. The new Bundle starts as a copy of getArguments(),
     * so keys added here do not appear in the fragment's own arguments.
     */
    @Override
    public void onItemSelected(int position) {
        // 启动单据activity
        Intent billIntent = new Intent(getContext(), BillActivity.class);

        // 创建bundle的拷贝
        Bundle bundleCopy = new Bundle(getArguments());

        // 设置extra
        bundleCopy.putInt("ordertypeid", orderType);
        // outorin falls back to 0 when bundleHelper holds no such key. ordertypeid and outorin are
        // both put before BillData is built from the copy below.
        bundleCopy.putInt("outorin", bundleHelper.getInt("outorin", 0));

        // 查看详情
        List<String> detailsToShow =
                BillShownItem.getBillShowDetails(requireContext(), new BillData(bundleCopy));

        // toArray(new String[0]) returns a String[] sized to the list, and an empty list gives an
        // empty array.
        bundleCopy.putStringArray("showItems", detailsToShow.toArray(new String[0]));
        bundleCopy.putInt("fmPov", 0);
        bundleCopy.putInt("mode", 1);
        // position is the index of the tapped row within the same getItems() list that is sent as
        // list1.
        bundleCopy.putInt("position", position);
        bundleCopy.putBoolean("readOnly", true);
        // 传递数据
        bundleCopy.putParcelable("list1", new ListParcelable(getItems()));

        // The bundle leaves this fragment only through this static field, and each tap replaces
        // the one stored by the previous tap.
        BillUtils.cachedBundle = bundleCopy;
        startActivity(billIntent);
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new BaseListAdapter(getContext()) {
            // Opens SerialNumChoose for one serial-number string. Only Ser_ID comes from the item.
            // The other extras are fixed: forbidden true, canAdd and isPick false, and zero
            // stockID, prod_ID, ss_ID and Prod_Order. A value that BillUtils.isEmptyValue treats
            // as empty opens nothing.
            private void openSerialNumChoose(String serialNum, BillItem item, View view) {
                if (BillUtils.isEmptyValue(serialNum)) {
                    return;
                }
                
                // 选择序列号。
                Intent intent = new Intent(context, SerialNumChoose.class);
                intent.putExtra("serialNum", serialNum);//序列号
                intent.putExtra("stockID", 0);
                intent.putExtra("forbidden", true);
                intent.putExtra("canAdd", false);

                // AppUtils.toInt converts the item's raw Ser_ID value to the int the extra
                // carries.
                intent.putExtra("Ser_ID", AppUtils.toInt(item.get("Ser_ID")));

                intent.putExtra("isPick", false);
                intent.putExtra("prod_ID", 0);
                intent.putExtra("ss_ID", 0);
                intent.putExtra("Prod_Order", 0);

                BatchDetailFragment.this.startActivity(intent);
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                // A null item leaves the row's views unbound for this position.
                BillItem item = (BillItem) getItem(position);

                if (item == null) {
                    return;
                }

                TextView no = (TextView) holder.findView(R.id.no);
                TextView material = (TextView) holder.findView(R.id.pro_bill_no);
                TextView material_name = (TextView) holder.findView(R.id.material_name);
                TextView spec = (TextView) holder.findView(R.id.spec);
                TextView model = (TextView) holder.findView(R.id.model);
                TextView material_code = (TextView) holder.findView(R.id.material_code);
                TextView material_barcode = (TextView) holder.findView(R.id.material_barcode);
                TextView cost_price = (TextView) holder.findView(R.id.cost_price);
                TextView batchno = (TextView) holder.findView(R.id.batchno);
                TextView outfactory = (TextView) holder.findView(R.id.outfactory);
                TextView outdate = (TextView) holder.findView(R.id.outdate);
                TextView shelflife = (TextView) holder.findView(R.id.shelflife);
                TextView billID = (TextView)  holder.findView(R.id.billID);

                // Row numbers are 1-based, so position 0 shows "1".
                no.setText(BillUtils.concatObjects(position + 1));
                material.setText(item.getString("商品名称", ""));
                material.setTextSize(16);
                material.setTypeface(null, Typeface.BOLD);
                
                // The material_name view carries the quantity, formatted to BillUtils.amountScale
                // decimals, followed by the unit name in parentheses. For example, with
                // amountScale 2 it shows 数量:3.00(箱).
                material_name.setText(BillUtils.concatObjects("数量", ':', AppUtils.formatAmountScale(item.getString("数量", ""), BillUtils.amountScale), '(', item.get单位名称(), ')'));
                spec.setText(BillUtils.concatObjects("备注", ':', item.getString("商品备注", "")));
                spec.setText(BillUtils.concatObjects("规格", ':', item.getString("规格", "")));
                model.setText(BillUtils.concatObjects("型号", ':', item.getString("型号", "")));
                material_code.setText(BillUtils.concatObjects("编码", ':', item.getString("商品编码", "")));
                // The view ids do not match their content here: material_barcode shows the
                // warehouse name and cost_price shows the storage location.
                material_barcode.setText(BillUtils.concatObjects("仓库", ':', item.getString("仓库名称", "")));
                cost_price.setText(BillUtils.concatObjects("货位", ':', item.get货位名称()));

                ViewGroup infoLayout = (ViewGroup) holder.findView(R.id.infoLayout);
                // Hides children from index count-2 down to index 6, so the first six and the last
                // child stay. With 12 children, indexes 10 to 6 are hidden and 11 stays. With 7 or
                // fewer children nothing is hidden.
                for (int i = infoLayout.getChildCount() - 2; i > 5; --i) {
                    infoLayout.getChildAt(i).setVisibility(View.GONE);
                }

                batchno.setText(item.getString("批号", ""));
                outfactory.setText(item.getString("出厂日期", ""));
                outdate.setText(item.getString("保质期截止日期", ""));
                shelflife.setText(BillUtils.concatObjects(item.getString("保质期", ""), item.getString("保质期单位", "")));
                billID.setText(BillUtils.concatObjects("批次单号", ':', item.getString("批次单据编号_Code", "")));
                // The serial-number line reuses the cost_money view.
                TextView serialNum = (TextView) holder.findView(R.id.cost_money);
                // 移除序列号。
                if (!ModeFlags.isModeTwo()) {
                    cost_price.setVisibility(View.GONE);
                    serialNum.setVisibility(View.GONE);
                }

                String serianNumber = item.get序列号();
                serialNum.setText(
                        BillUtils.concatObjects("序列号", ':', serianNumber));
                // Visibility is set in both directions on every bind, so a reused row that was
                // hidden before is shown again in mode two.
                serialNum.setVisibility(ModeFlags.isModeTwo() ? View.VISIBLE : View.GONE);
                // The listener captures this row's serial string and item. An empty serial makes
                // the tap do nothing.
                serialNum.setOnClickListener(v -> openSerialNumChoose(serianNumber, item, v));
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.item_goods_detail_list;
            }
        };
    }
}
