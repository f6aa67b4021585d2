/*
 * Lists bill lines with prices, discounted values, cost, stock quantity, inbound and outbound
 * storage locations, batch fields and a serial number. Some values are masked with "***": prices
 * unless isMultiSelect(), cost unless canViewCost, and stock unless isShowStock().
 * ModeFlags.isModeTwo() controls the serial and location lines. orderType 7 drops the discounted
 * lines. Tapping a row hands a copied argument bundle to BillActivity through the static
 * BillUtils.cachedBundle. The serial line opens SerialNumChoose.
 */
package billdetail;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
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

import app.report.BaseOrderListFragment;
import adapter.BaseListAdapter;

public class SerialDetailFragment extends BaseOrderListFragment {

    /**
     * The copy leaves getArguments() untouched. getBillShowDetails is called before any of the
     * keys below are put into the copy.
     */
    @Override
    public void onItemSelected(int position) {
        // 创建bundle的拷贝
        Bundle bundleCopy = new Bundle(getArguments());

        // 查看详情
        List<String> detailsToShow =
                BillShownItem.getBillShowDetails(requireContext(), new BillData(bundleCopy));

        // 启动单据activity
        Intent billIntent = new Intent(getContext(), BillActivity.class);

        // 设置extra
        bundleCopy.putInt("ordertypeid", orderType);
        // outorin defaults to 0 when bundleHelper has no such key.
        bundleCopy.putInt("outorin", bundleHelper.getInt("outorin", 0));
        // A presized array gets filled directly. An empty list yields an empty array.
        bundleCopy.putStringArray("showItems", detailsToShow.toArray(new String[detailsToShow.size()]));
        bundleCopy.putInt("fmPov", 0);
        bundleCopy.putInt("mode", 1);
        // position is the index of the tapped row in the getItems() list that goes out as list1.
        bundleCopy.putInt("position", position);
        bundleCopy.putBoolean("readOnly", true);
        // 传递数据
        bundleCopy.putParcelable("list1", new ListParcelable(getItems()));

        // The intent has no extras, so the bundle reaches the next screen only through this static
        // field. Each tap replaces it.
        BillUtils.cachedBundle = bundleCopy;
        startActivity(billIntent);
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new BaseListAdapter(getContext()) {
            // Opens SerialNumChoose for one serial string. Ser_ID comes from the item through
            // AppUtils.toInt. All other extras are fixed, with adding and picking turned off.
            // Values that BillUtils.isEmptyValue treats as empty open nothing.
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
                intent.putExtra("isPick", false);

                intent.putExtra("Ser_ID", AppUtils.toInt(item.get("Ser_ID")));

                intent.putExtra("prod_ID", 0);
                intent.putExtra("ss_ID", 0);
                intent.putExtra("Prod_Order", 0);

                SerialDetailFragment.this.startActivity(intent);
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                // A null item leaves the row's views as they are.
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
                TextView cost_money = (TextView) holder.findView(R.id.cost_money);
                TextView demand_num = (TextView) holder.findView(R.id.demand_num);
                TextView expected_num = (TextView) holder.findView(R.id.expected_num);
                TextView origin = (TextView) holder.findView(R.id.origin);
                TextView out_num = (TextView) holder.findView(R.id.out_num);
                TextView sec_rate = (TextView) holder.findView(R.id.sec_rate);
                TextView sec_num = (TextView) holder.findView(R.id.sec_num);
                TextView available_num = (TextView) holder.findView(R.id.available_num);
                TextView stock_num = (TextView) holder.findView(R.id.stock_num);
                TextView pro_code = (TextView) holder.findView(R.id.pro_code);
                TextView pro_name = (TextView) holder.findView(R.id.pro_name);
                TextView batchno = (TextView) holder.findView(R.id.batchno);
                TextView outfactory = (TextView) holder.findView(R.id.outfactory);
                TextView outdate = (TextView) holder.findView(R.id.outdate);
                TextView shelflife = (TextView) holder.findView(R.id.shelflife);

                // The row number is position+1, so the first row shows 1.
                no.setText(BillUtils.concatObjects(position + 1));
                // pro_bill_no is hidden, and the name, with its optional suffix, goes into
                // material_name.
                material.setVisibility(View.GONE);
                // The suffix is added only when the line has special-price text or is a gift.
                if (item.get特价().isEmpty() && !item.get赠品()) {
                    material_name.setText(item.getString("商品名称", ""));
                } else {
                    String name = BillUtils.concatObjects(item.getString("商品名称", ""), '(', item.get特价(), item.get赠品() ? "赠送" : "", ')');
                    SpannableString message = new SpannableString(name);
                    // The red span starts at the length of get名称() and stops before the trailing
                    // ")". "Tea(赠送)" colors "(赠送" when get名称() is "Tea".
                    message.setSpan(new ForegroundColorSpan(Color.RED), item.get名称().length(), name.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    material_name.setText(message);
                }
                material_name.setTextSize(16);
                material_name.setTypeface(null, Typeface.BOLD);
                spec.setText(BillUtils.concatObjects("规格", ':', item.getString("规格", "")));
                model.setText(BillUtils.concatObjects("型号", ':', item.getString("型号", "")));
                material_code.setText(BillUtils.concatObjects("编码", ':', item.getString("商品编码", "")));
                // material_barcode shows the warehouse name despite its id.
                material_barcode.setText(BillUtils.concatObjects("仓库", ':', item.getString("仓库名称", "")));
                // cost_price is reused for the unit price, and cost_money below for the quantity.
                cost_price.setText(BillUtils.concatObjects("单价", ':', isMultiSelect() ? AppUtils.formatAmountScale(item.getString("单价", ""), BillUtils.priceScale) : "***"));
                cost_money.setText(BillUtils.concatObjects("数量", ':', AppUtils.formatAmountScale(item.getString("数量", ""), BillUtils.amountScale), '(', item.get单位名称(), ')'));
                // demand_num and expected_num hold the discounted unit price and discounted
                // amount, both masked unless isMultiSelect().
                demand_num.setText(BillUtils.concatObjects("折后单价", ':', isMultiSelect() ? AppUtils.formatAmountScale(item.getString("折后单价", ""), BillUtils.priceScale) : "***"));
                expected_num.setText(BillUtils.concatObjects("折后金额", ':', isMultiSelect() ? AppUtils.formatAmount(item.getString("折后金额", "")) : "***"));
                // Cost unit price is 成本价 times 换算率, rounded to priceScale. For example, 2.5 × 12
                // gives 30.00 with priceScale 2. The product depends on what AppUtils.toBigDecimal
                // returns for an empty string.
                origin.setText(BillUtils.concatObjects("成本单价", ':', canViewCost
                        ? AppUtils.formatAmountScale(AppUtils.toBigDecimal(item.getString("成本价", "")).multiply(AppUtils.toBigDecimal(item.getString("换算率", ""))), BillUtils.priceScale)
                        : "***"));
                // The cost amount is read directly from 成本金额 rather than computed.
                out_num.setText(BillUtils.concatObjects("成本金额", ':', canViewCost ? AppUtils.formatAmount(AppUtils.toBigDecimal(item.getString("成本金额", ""))) : "***"));
                // sec_num shows stock quantity. It is made visible on every bind and shows "***"
                // when stock is hidden.
                sec_num.setText(BillUtils.concatObjects("库存数量", ':', isShowStock() ? AppUtils.formatAmountScale(item.getString("库存数量", ""), BillUtils.amountScale) : "***"));
                // available_num shows the inbound location (货位名称_2) and stock_num shows the
                // outbound location (货位名称).
                available_num.setText(BillUtils.concatObjects("货位(入)", ':', item.get("货位名称_2")));
                stock_num.setText(BillUtils.concatObjects("货位(出)", ':', item.get("货位名称")));
                pro_code.setVisibility(View.GONE);
                pro_name.setVisibility(View.GONE);
                sec_num.setVisibility(View.VISIBLE);
                // 序列号。

                String serialNum = item.get序列号();
                // sec_rate is reused for the serial number.
                sec_rate.setText(BillUtils.concatObjects("序列号", ':', serialNum));
                // Visibility is set both ways on each bind, so reused rows follow the current
                // mode.
                sec_rate.setVisibility(ModeFlags.isModeTwo() ? View.VISIBLE : View.GONE);
                // The listener captures this row's serial string and item. An empty serial does
                // nothing.
                sec_rate.setOnClickListener(v -> openSerialNumChoose(serialNum, item, v));

                // For orderType 7, the discounted price and amount lines are hidden.
                if (orderType == 7) {
                    demand_num.setVisibility(View.GONE);
                    expected_num.setVisibility(View.GONE);
                }

                batchno.setText(item.getString("批号", ""));
                outfactory.setText(item.getString("出厂日期", ""));
                outdate.setText(item.getString("保质期截止日期", ""));
                // Shelf life is the value followed directly by its unit.
                shelflife.setText(BillUtils.concatObjects(item.getString("保质期", ""), item.getString("保质期单位", "")));

                // Outside mode two, both location lines are hidden.
                if (!ModeFlags.isModeTwo()) {
                    stock_num.setVisibility(View.GONE);
                    available_num.setVisibility(View.GONE);
                }
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.item_goods_detail_list;
            }
        };
    }

}
