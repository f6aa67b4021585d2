/*
 * Shows a grid of offline bill categories with stored counts, opens a category's list when its
 * rights allow, and uploads every locally stored bill one at a time. A sync click opens the type
 * dialog. Confirming it loads all stored bill numbers into pendingBills, and uploadNext then polls
 * one number, loads its bundle and submits it. The submitter's showResult callback logs the
 * outcome and calls uploadNext again, so the chain runs until the queue is empty, prints a summary
 * and reloads the counts. The counters, currentBillNo and orderNo are shared state across these
 * steps, so only one chain may run at a time.
 */
package app.report;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.WarningListAdapter;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;

import app.bill.BillData;
import app.order.BillSubmitter;
import app.order.BillUploadMessage;
import app.order.OrderDatabaseHelper;
import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ModeFlags;

import entry.ShowItemKeys;

import flow.FlowConsumers;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import views.ScrollTextView;

public class OrderUpdateFragment extends ActionFragment implements View.OnClickListener {
    private WarningListAdapter adapter;
    private RecyclerView orderList;
    private ScrollTextView resultView;
    private final OrderDatabaseHelper helper = BaseApplication.getHelper();
    /**
     * Index into SubmitType.values(), taken from the dialog's two choices, so it is 0 or 1; 0 is
     * the preselected choice.
     */
    private int uploadType = 0;
    private BillSubmitter uploader;
    private final BillLoader.PermissionMap params = new BillLoader.PermissionMap();
    private int totalCount = 0;
    private int successCount = 0;
    private String currentBillNo;
    /**
     * Queue of bill numbers still to upload. It is null before the first load and drained by
     * uploadNext, so onClick treats an empty or null queue as no upload running.
     */
    private Deque pendingBills;
    /**
     * True only while the type dialog is open; it is cleared by the dismiss listener.
     */
    private boolean uploading = false;
    /**
     * Bill number read from the loaded bundle, used only to label the result lines.
     */
    private String orderNo;

    /**
     * An empty result leaves pendingBills as it was, so a later sync click is still allowed.
     */
    private void onPendingLoaded(ArrayDeque deque) {
        if (deque.isEmpty()) {
            DialogUtils.showToast(getActivity(), "暂时没有离线单据");
        } else {
            pendingBills = deque;
            totalCount = deque.size();
            successCount = 0;
            // Sets the default action from the chosen type before the first submit; uploadBill may
            // still pick another method for each bill.
            uploader.setSelectedAction(new BillUploadMessage(BillSubmitter.SubmitType.values()[uploadType], ""));
            uploadNext();
        }
    }

    private void showTypeDialog() {
        if (uploading) {
            return;
        }
        // Set before showing, so taps made while the dialog is open return early. Both buttons and
        // back dismiss the dialog, which clears it.
        uploading = true;
        String[] types = {"草稿", "过账单"};
        new AlertDialog.Builder(getActivity())
                .setTitle("选择上传单据类型")
                .setSingleChoiceItems(types, uploadType, this::onTypeSelected)
                .setPositiveButton("确定", this::onUploadConfirm)
                .setNegativeButton("取消", null)
                .setOnDismissListener(this::onDialogDismiss)
                .show();
    }

    private void onLoadError(Throwable throwable) {
        DialogUtils.showError(getContext(), throwable);
    }

    private void onUploadConfirm(DialogInterface dialog, int which) {
        // A missing database helper gets the same toast as an empty offline store.
        if (helper == null) {
            DialogUtils.showToast(getActivity(), "暂时没有离线单据");
        } else {
            helper.loadAllOrders().subscribe(getLifecycle(), this::onPendingLoaded, this::onLoadError);
        }
    }

    private void onTypeSelected(DialogInterface dialog, int which) {
        uploadType = which;
    }

    /**
     * Reads the category names from resources, then asks the database for a type-id to count map
     * and passes both to applyCounts.
     */
    private void loadCounts() {
        if (helper != null) {
            String[] allOrders = getResources().getStringArray(R.array.all_orders);
            helper.loadOrderSummaries().subscribe(getLifecycle(),
                    summaryArray -> applyCounts(allOrders, summaryArray), Throwable::printStackTrace);
        }
    }

    /**
     * Each resource name is mapped to its display name, then to a bill type id. An unknown type
     * falls back to key 0, and a missing summary gives 0. For example, if the name maps to type 7
     * and the summary holds 7→3, the adapter shows "3".
     */
    private void applyCounts(String[] allOrders, SparseIntArray summaryArray) {
        for (String name : allOrders) {
            name = (String) BillUtils.getModuleNameMap().get(name);
            Integer type = (Integer) BillUtils.getBillTypes().get(name);
            int count = summaryArray == null ? 0 : summaryArray.get(type == null ? 0 : type, 0);
            adapter.putCount(name, String.valueOf(count));
        }
        adapter.notifyDataSetChanged();
    }

    private void onDialogDismiss(DialogInterface dialog) {
        uploading = false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sync) {
            // A non-empty queue means an upload is still running
            if (BillUtils.isEmptyValue(pendingBills)) {
                showTypeDialog();
            } else {
                DialogUtils.createAlertDialog(getContext(), "单据已在上传处理中!", null);
            }
        }
    }

    private void uploadNext() {
        // The assignment runs only when the queue is not empty, so currentBillNo keeps the last
        // polled number after the run ends.
        if (pendingBills.isEmpty() || (currentBillNo = (String) pendingBills.pollFirst()) == null) {
            // Failures are derived, not counted: 5 queued with 3 successes prints 2 failed. Load
            // errors and rejected submits both land in that difference.
            resultView.append(String.format(Locale.CHINA,
                    "同步完成:成功%d张,失败%d张\n", successCount, totalCount - successCount));
            loadCounts();
        } else {
            uploadCurrent();
        }
    }

    /**
     * A bill that fails to load counts as a failure, and the chain moves on, so one bad record
     * does not halt the run.
     */
    private void onUploadError(Throwable throwable) {
        DialogUtils.showError(getContext(), throwable);
        uploadNext();
    }

    private void uploadBill(Bundle bundle) {
        // Falls back to type 1 when the bundle has no ordertypeid.
        int orderTypeId = bundle.getInt("ordertypeid", 1);
        orderNo = String.valueOf(bundle.get("orderno"));
        // Submit is true for type 1002 or for any non-zero upload type. With uploadType 0 and type
        // 1 it is false.
        bundle.putBoolean("submit", orderTypeId == 1002 || uploadType != 0);
        resultView.append(String.format("开始上传单据:%s\n", orderNo));
        BillData billBase = new BillData(bundle);
        // Order bills always use BILL_SUBMIT whatever type was chosen; other bills use the chosen
        // index.
        BillSubmitter.SubmitType method = BillUtils.isOrderBill(billBase.getOrdertypeid())
                ? BillSubmitter.SubmitType.BILL_SUBMIT : BillSubmitter.SubmitType.values()[this.uploadType];
        uploader.submit(billBase, method);
    }

    private void openItem(View view, int pos) {
        ShowItemKeys key = (ShowItemKeys) adapter.getItem(pos);
        if (key == null) {
            return;
        }
        Intent intent = new Intent();
        String name = key.getTitleName();
        Map<String, Integer> typeMap = BillUtils.getBillTypes();
        // A name missing from the type map is converted through AppUtils.toInt before the checks
        // below.
        int typeId = AppUtils.toInt(BillUtils.getBillTypes().get(name));
        boolean enable;
        // Order types 5 and 6 also need the order module and order-query rights
        if (typeId == 5 || typeId == 6) {
            enable = AppUtils.toBoolean(params.get(BillUtils.getModuleNameMap().get(name))) && AppUtils.toBoolean(params.get("dd"))
                    && AppUtils.toBoolean(params.get("订单查询"));
        } else {
            // Other bills need both the category's own right and the "yw" right; a missing key
            // reads through AppUtils.toBoolean.
            enable = AppUtils.toBoolean(params.get(BillUtils.getModuleNameMap().get(name))) && AppUtils.toBoolean(params.get("yw"));
        }
        if (enable) {
            intent.setClass(getActivity(), BaseFragmentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("startdate", "");
            bundle.putString("enddate", "");
            bundle.putString("ordertypename", key.getTitleName());
            bundle.putInt("ordertypeid", typeMap.get(key.getTitleName()));
            bundle.putString("orderno", "");
            bundle.putInt("staffid", 0);
            bundle.putInt("partnerid", 0);
            bundle.putInt("stockid", 0);
            bundle.putString("remark", "");
            // Marks the target list as offline, and the blank dates, number and zero ids leave its
            // filters empty.
            bundle.putBoolean("offline", true);
            bundle.putString("title", BillUtils.concatObjects(key.getTitleName(), "列表"));
            // Type 1002 and type 119 each get their own list. Other bills go to OrderListFragment4
            // with billState 2, and order bills go to SalesOrderFragment with billState 0.
            if (typeId == 1002) {
                intent.putExtra("className", CollectRecordListFragment.class.getCanonicalName());
            } else if (typeId == 119) {
                intent.putExtra("className", OrderListFragment.class.getCanonicalName());
            } else if (!BillUtils.isOrderBill(typeId)) {
                bundle.putInt("billState", 2);
                intent.putExtra("className", OrderListFragment4.class.getCanonicalName());
            } else {
                bundle.putInt("billState", 0);
                intent.putExtra("className", SalesOrderFragment.class.getCanonicalName());
            }
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            DialogUtils.showToast(getContext(), getString(R.string.author_forbidden));
        }
    }

    private void initList() {
        adapter = new WarningListAdapter();
        // Both loaders merge their results into the one params map that openItem reads for rights
        // checks.
        new BillLoader(this, "model").load(params::putAll);
        new BillLoader(this, "ordergoods").load(params::putAll);
        // LinkedHashSet keeps the resource order for the grid and drops repeated keys before the
        // mode filters remove entries.
        Set<String> orders = new LinkedHashSet<>(Arrays.asList(getResources().getStringArray(R.array.all_orders)));
        if (ModeFlags.isModeOther()) {
            orders.removeAll(Arrays.asList("xsdd", "jhdd", "pdcjd", "ckyhd"));
        }
        if (!ModeFlags.isModeTwo()) {
            orders.removeAll(Arrays.asList("ywxshh", "ckrkd", "ckckd", "xsddqcgzb"));
        } else if (ModeFlags.isStrictMode()) {
            orders.removeAll(Arrays.asList("ckrkd", "ckckd"));
        }
        for (String o : orders) {
            o = (String) BillUtils.getModuleNameMap().get(o);
            ShowItemKeys key = new ShowItemKeys(4, o);
            adapter.addItem(key);
        }
        // Lays the categories out four to a row.
        orderList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        orderList.setAdapter(adapter);
        adapter.setOnItemClickListener(this::openItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_update, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the counts on each return to the screen, so uploads or edits made elsewhere
        // show up.
        if (helper != null) {
            loadCounts();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setShowActionView(false);
        // Built per view with the hosting activity, so the fragment must be attached to a
        // BaseActivity here or the cast throws.
        uploader = new BillSubmitter((BaseActivity) requireActivity()) {
            @Override
            public void removeItem(int code, int orderId) {

            }

            @Override
            public void showResult(boolean success, String msg, boolean newOrder, BillData order) {
                // Three outcomes: success records the server ids and counts it. A positive order
                // id with a failure means the bill reached the server but posting failed. Anything
                // else is a plain upload failure. Every branch calls uploadNext, so the chain
                // continues.
                if (success) {
                    // Store the server-side ids of the uploaded bill locally
                    helper.uploadBill(Integer.toString(order.getOrderid()), currentBillNo,
                            false, order.getOrderno(), order.getUUID().toString())
                            .subscribe(OrderUpdateFragment.this.getLifecycle(), FlowConsumers.getEmptyConsume(), Throwable::printStackTrace);
                    resultView.append(String.format("单据:%s%s\n", orderNo, msg));
                    successCount++;
                } else if (order != null && order.getOrderid() > 0) {
                    resultView.append(String.format("%s:因%s过账失败\n", orderNo, msg));
                } else {
                    resultView.append(String.format("%s上传失败:%s\n", orderNo, msg));
                }
                uploadNext();
            }

        };

        view.findViewById(R.id.sync).setOnClickListener(this);
        orderList = view.findViewById(R.id.order_list);
        resultView = view.findViewById(R.id.scrolResult);
        resultView.setMovementMethod(ScrollingMovementMethod.getInstance());
        initList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void uploadCurrent() {
        // Loads the stored bundle for the polled number; success goes to uploadBill, failure to
        // onUploadError. Either way the chain goes on to the next bill.
        helper.loadOrder(currentBillNo).subscribe(this.getLifecycle(),this::uploadBill,this::onUploadError);
    }
}
