/*
 * Shows a paged list in one of two modes chosen by the "leger" argument, and keeps running totals
 * in a footer. loadData builds a positional request for the current mode and page, and this
 * fragment receives the result as the DataCallback. Each non-empty page is appended, adds to the
 * totals and advances the page number. Pulling to load more fetches the next page. Changing the
 * date or search filters clears the items and totals, resets to page 1 and reloads.
 */
package app.report;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import adapter.PayInDetailAdapter;

import data.DataCallback;
import app.util.AppUtils;
import app.util.BillUtils;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import views.XListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LedgerFragment extends DataCaptureFragment implements DataCallback {
    private PayInDetailAdapter adapter;
    private XListView listView;
    private String customerName = "";
    /**
     * Rows requested per page; pageNumber is the next page to request and starts at 1.
     */
    private int pageSize = 20;
    private int pageNumber = 1;
    /**
     * Sums over every page loaded since the last reset. totalPaid is filled only in ledger mode.
     */
    private BigDecimal totalAmount;
    private BigDecimal totalPaid;
    private BigDecimal totalDebt;
    private BigDecimal totalReturn;
    /**
     * Defaults to true but is replaced from the arguments in onCreateView before the first load.
     */
    private boolean ledgerMode;
    private String startDate;
    private String endDate;

    public LedgerFragment() {
        totalAmount = BigDecimal.ZERO;
        totalPaid = BigDecimal.ZERO;
        totalDebt = BigDecimal.ZERO;
        totalReturn = BigDecimal.ZERO;
        ledgerMode = true;
        // Both dates start as the server date formatted with BillUtils.dateFormat.
        this.startDate = BillUtils.dateFormat.format(BaseApplication.getServerDate());
        endDate = startDate;
    }

    private void loadData() {
        List<Object> parameters = new ArrayList<Object>();
        if (ledgerMode) {
            parameters.add(Integer.valueOf(54));
            parameters.add(customerName);
            parameters.add(Integer.valueOf(pageSize));
            parameters.add(Integer.valueOf(pageNumber));
            parameters.add(Integer.valueOf(BaseApplication.getUserID()));
            parameters.add(startDate);
            parameters.add(endDate);
        } else {
            parameters.add(Integer.valueOf(106));
            parameters.add(Integer.valueOf(pageSize));
            parameters.add(Integer.valueOf(pageNumber));
            parameters.add(startDate);
            parameters.add(Integer.valueOf(BaseApplication.getID()));
            parameters.add(Integer.valueOf(BaseApplication.getUserID()));
        }

        this.dataCapture.load(this, parameters);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ledger, container, false);
        listView = (XListView) view.findViewById(R.id.listView);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(new XListView.OnXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                loadData();
            }
        });

        adapter = new PayInDetailAdapter(getActivity());
        adapter.setColumnCount(3);
        adapter.attachToListView(listView, true);
        listView.setAdapter(adapter);

        // Read before setMode and the first loadData, because both depend on the mode.
        // getArguments must not be null here.
        ledgerMode = getArguments().getBoolean("leger", false);

        adapter.setMode(ledgerMode ? 13 : 0);
        ((BaseActivity) getActivity()).setActionIcon(R.drawable.ic_baseline_filter_alt_24);

        loadData();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Reloads when the fragment is shown again and the adapter count is empty.
        if (!hidden && BillUtils.isEmptyValue(adapter.getCount()))
            loadData();

        if (!hidden) {
            ((BaseActivity) getActivity()).setActionIcon(R.drawable.ic_baseline_filter_alt_24);
        }
    }

    /**
     * When the loader is null or the fragment is not visible, only the date is stored, and the
     * items, totals and page are left as they are.
     */
    public void applyStartDate(String newStartDate) {
        startDate = newStartDate;
        if (this.dataCapture != null && this.isVisible()) {
            adapter.clearItems();
            totalAmount = BigDecimal.ZERO;
            totalPaid = BigDecimal.ZERO;
            totalDebt = BigDecimal.ZERO;
            totalReturn = BigDecimal.ZERO;
            pageNumber = 1;
            loadData();
        }
    }

    /**
     * Resets everything before reading the filters. A missing "enddate" falls back to the new
     * start date. For example, a bundle with only startdate "X" sets both dates to "X".
     */
    public void applySearchArguments(Bundle searchArguments) {
        totalAmount = BigDecimal.ZERO;
        totalPaid = BigDecimal.ZERO;
        totalDebt = BigDecimal.ZERO;
        totalReturn = BigDecimal.ZERO;
        adapter.clearItems();

        ((BaseActivity) getActivity()).tryDismissLoading();

        customerName = searchArguments.getString("客户名称", "");
        startDate = searchArguments.getString("startdate", startDate);
        endDate = searchArguments.getString("enddate", startDate);
        pageNumber = 1;
        loadData();
    }

    @Override
    public void onDataLoaded(List data, String[] columnKeys, boolean isEmpty) {
        // A result arriving after the fragment is detached is ignored, so a page can be lost
        // without pageNumber advancing.
        if(getActivity() == null)
            return;

        listView.stopRefresh();
        listView.stopLoadMore();

        adapter.setFooterValues(columnKeys);
        ((BaseActivity) getActivity()).tryDismissLoading();

        // pageNumber grows only on a non-empty page. After pages 1 and 2 load it is 3, and an
        // empty reply leaves it at 3 for the next pull.
        if (!isEmpty) {
            pageNumber++;
            List<Map<String, Object>> dataList = data;
            for (Map<String, Object> dataItem : dataList) {
                // Ledger rows carry amount, paid, debt and return in columns 3 to 6. The other
                // mode has amount, debt and return in columns 3 to 5.
                if (ledgerMode) {
                    totalAmount = totalAmount.add(AppUtils.toBigDecimal(dataItem.get(columnKeys[3])));
                    totalPaid = totalPaid.add(AppUtils.toBigDecimal(dataItem.get(columnKeys[4])));
                    totalDebt = totalDebt.add(AppUtils.toBigDecimal(dataItem.get(columnKeys[5])));
                    totalReturn = totalReturn.add(AppUtils.toBigDecimal(dataItem.get(columnKeys[6])));
                }
                else {
                    totalAmount = totalAmount.add(AppUtils.toBigDecimal(dataItem.get(columnKeys[3])));
                    totalDebt = totalDebt.add(AppUtils.toBigDecimal(dataItem.get(columnKeys[4])));
                    totalReturn = totalReturn.add(AppUtils.toBigDecimal(dataItem.get(columnKeys[5])));
                }
            }
            adapter.addAll(data);
        } else if (adapter.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount() == 0)
            Toast.makeText(getActivity(), "没有找到符合的内容", Toast.LENGTH_SHORT).show();
        listView.stopRefresh();
        listView.stopLoadMore();

        SparseArray<String> footerCols = new SparseArray<String>();
        // Ledger mode fills four footer columns. The other mode fills five, leaving the first two
        // blank and putting the totals in columns 2 to 4.
        if (ledgerMode) {
            footerCols.put(0, AppUtils.formatAmount(totalAmount));
            footerCols.put(1, AppUtils.formatAmount(totalPaid));
            footerCols.put(2, AppUtils.formatAmount(totalDebt));
            footerCols.put(3, AppUtils.formatAmount(totalReturn));
        } else {
            footerCols.put(0, "");
            footerCols.put(1, "");
            footerCols.put(2, AppUtils.formatAmount(totalAmount));
            footerCols.put(3, AppUtils.formatAmount(totalDebt));
            footerCols.put(4, AppUtils.formatAmount(totalReturn));
        }
        adapter.bindFooterValues(footerCols, footerCols.size());
    }

    @Override
    public void onError(String message, Exception exception) {
        // Errors after detach are also ignored. Otherwise both list spinners are stopped so
        // another pull can retry the same page.
        if(getActivity() == null)
            return;

        ((BaseActivity) getActivity()).showErrorMessage(message);

        listView.stopRefresh();
        listView.stopLoadMore();
    }

    public String getStartDate() {
        return startDate;
    }
}
