/*
 * Shows the audit history of one bill as a list. onCreateView picks a DataLoader from the
 * "offline" flag, builds the adapter and reads the order type and draft id. It then calls
 * refreshList, which shows the held rows or starts loadAuditHistory when none are held. The load
 * callback either stores the rows and labels or shows a status message in emptyView. items and
 * keyword are saved to and restored from instance state, so a recreated fragment reuses them
 * without reloading.
 */
package app.report;

import adapter.BaseListAdapter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.network.PriceSourceFactory;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ListParcelable;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import data.DataCallback;
import data.DataLoader;

public class VendorDetailFragment extends BaseFragment {
    /**
     * Each row is a Map keyed by the labels held in keyword.
     */
    private List items;
    private BaseListAdapter adapter;
    private int orderTypeId;
    /**
     * Column labels from the loader. bindViewHolder reads indexes 0, 1, 2 and 5, so at least six
     * labels are needed.
     */
    private String[] keyword;
    private DataLoader loader;
    private TextView emptyView;
    private int draftId;

    private void refreshList() {
        if (BillUtils.isEmptyValue(items)) {
            emptyView.setVisibility(View.GONE);
            // items becomes a non-null empty list before the asynchronous load fills it.
            items = new ArrayList<>();
            loadAuditHistory();
        } else {

            adapter.setLabels(keyword);
            adapter.replaceAll(items);
            if (items.isEmpty()) {
                String message = "审核历史为空";
                emptyView.setText(message);
                emptyView.setTextColor(Color.RED);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private void loadAuditHistory() {
        final DataCallback callback = new DataCallback() {
            @Override
            public void onDataLoaded(List list, String[] keys, boolean joined) {

                // The callback can arrive after the fragment is detached; in that case no UI is
                // touched.
                if (getActivity() != null) {
                    // When joined is false the result is rows; when it is true no rows are shown,
                    // only a status message.
                    if (!joined) {
                        keyword = keys;
                        items = list;
                        adapter.setLabels(keys);
                        adapter.replaceAll(list);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        // The 审核状态 argument is preferred over 单据状态. An empty or missing value
                        // falls back to the default history-empty text. The text turns red only
                        // when it contains 未审核.
                        String orderStatus = getArguments().containsKey("审核状态") ? "审核状态" : "单据状态";
                        String noAuditMsg = getArguments().getString(orderStatus, "");
                        if (BillUtils.isEmptyValue(noAuditMsg)) {
                            noAuditMsg = "审核历史为空";
                        }
                        emptyView.setText(noAuditMsg);
                        if (noAuditMsg.contains("未审核")) {
                            emptyView.setTextColor(Color.RED);
                        }
                    }
                }
            }

            @Override
            public void onError(String message, Exception ex) {
                DialogUtils.showToast(getActivity(), message);
            }
        };
        // The loader receives, in this order, the constant 88, the order type, the draft id and
        // the current user id.
        List args = new ArrayList();
        args.add(88);
        args.add(orderTypeId);
        args.add(draftId);
        args.add(BaseApplication.getUserID());

        loader.load(callback, args);
    }


    public static VendorDetailFragment newInstance(Bundle bundle) {
        VendorDetailFragment f = new VendorDetailFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring items and keyword here lets refreshList display them instead of loading again.
        if (savedInstanceState != null) {
            keyword = savedInstanceState.getStringArray("keyword");
            ListParcelable listParcelable = (ListParcelable) savedInstanceState.getParcelable("list");
            if (listParcelable != null)
                items = listParcelable.getList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater
        , ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vendor_detai, container, false);
        emptyView = (TextView) view.findViewById(R.id.textView);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        if (getArguments() == null)
            return view;
        // The loader is created once per instance: source 2 when "offline" is true, otherwise
        // source 3.
        if (loader == null) {
            if (getArguments().getBoolean("offline", false))
                loader = PriceSourceFactory.create(this, 2);
            else
                loader = PriceSourceFactory.create(this, 3);
        }
        adapter = new BaseListAdapter(getActivity()) {

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                Map goods = (Map) getItem(position);
                // A null row leaves the recycled views as they were.
                if (goods == null)
                    return;
                TextView tvGoodsName = (TextView) holder.findView(R.id.product_name);
                TextView tvOrderType = (TextView) holder.findView(R.id.ordertype);
                TextView tvUnit = (TextView) holder.findView(R.id.unit);
                TextView tvNumber = (TextView) holder.findView(R.id.number);

                TextView tvPrice = (TextView) holder.findView(R.id.price);
                TextView tvTotalMoney = (TextView) holder.findView(R.id.total_money);
                View goodsinfo = (LinearLayout) holder.findView(R.id.goodsinfo);

                // Each line reads "label:value" using labels 1, 2, 5 and 0. The price, total and
                // goods-info views are always hidden.
                tvGoodsName.setText(BillUtils.concatObjects(new String[]{getLabels()[1], ":", (String) goods.get(getLabels()[1])}));
                tvUnit.setText(BillUtils.concatObjects(new String[]{getLabels()[2], ":", (String) goods.get(getLabels()[2])}));
                tvNumber.setText(BillUtils.concatObjects(new String[]{getLabels()[5], ":", (String) goods.get(getLabels()[5])}));
                //订单类型
                tvOrderType.setVisibility(View.VISIBLE);
                tvOrderType.setText(BillUtils.concatObjects(new String[]{getLabels()[0], ":", (String) goods.get(getLabels()[0])}));
                //单价
                tvPrice.setVisibility(View.GONE);
                tvTotalMoney.setVisibility(View.GONE);

                goodsinfo.setVisibility(View.GONE);
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.product_detail;
            }

        };
        // orderTypeId defaults to 1, and DraftID defaults to 0 when absent.
        orderTypeId = getArguments().getInt("orderTypeId", 1);
        draftId = getArguments().getInt("DraftID");
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);


        // refreshList runs only after the adapter is created and attached, because both of its
        // branches use the adapter.
        refreshList();
        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // items may still be null here; on restore, the null check on the parcelable and on items
        // leads to a fresh load.
        outState.putParcelable("list", new ListParcelable(items));
        outState.putStringArray("keyword", keyword);
    }
}
