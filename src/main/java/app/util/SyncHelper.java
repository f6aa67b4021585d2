package app.util;

import android.os.Bundle;

import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import app.bill.BillData;
import app.order.BillSubmitter;
import app.order.BillUploadMessage;
import app.order.OrderDatabaseHelper;
import flow.FlowConsumers;

/**
 * Works on the offline bills ticked in a local bill list (rows keyed by "单据ID", the local id,
 * ticked when "choice" reads true). sync() uploads them one after another, as OrderUpdateFragment
 * does, and marks each row with "success" and the server's bill number under "平台编号";
 * syncAll() removes the ticked bills that were already uploaded from the local database.
 */
public class SyncHelper {

    public interface SyncCallback {
        /**
         * deleted is true after syncAll and false after sync; done and failed count the bills.
         */
        void onSyncDone(boolean deleted, int done, int failed);
    }

    private final BaseActivity activity;
    private final SyncCallback callback;
    private final OrderDatabaseHelper helper = BaseApplication.getHelper();
    private List<Map<String, String>> items;
    private final Deque<Map<String, String>> pending = new ArrayDeque<>();
    private Map<String, String> current;
    private int done;
    private int failed;
    private BillSubmitter uploader;

    public SyncHelper(BaseActivity activity, SyncCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public List<Map<String, String>> getItems() {
        return items;
    }

    public void setItems(List<Map<String, String>> items) {
        this.items = items;
    }

    /**
     * Uploads the ticked bills. Order bills and type 1002 are posted, the others go up as drafts.
     */
    public void sync() {
        if (!start()) {
            return;
        }
        if (uploader == null) {
            uploader = new BillSubmitter(activity) {
                @Override
                public void showResult(boolean succeed, String message, boolean completed, BillData draft) {
                    onUploaded(succeed, draft);
                }

                @Override
                public void removeItem(int listIndex, int position) {
                }
            };
        }
        uploadNext();
    }

    /**
     * Removes the ticked bills, already uploaded, from the local database.
     */
    public void syncAll() {
        if (!start()) {
            return;
        }
        deleteNext();
    }

    private boolean start() {
        pending.clear();
        done = 0;
        failed = 0;
        if (items != null) {
            for (Map<String, String> item : items) {
                if (AppUtils.toBoolean(item.get("choice"))) {
                    pending.add(item);
                }
            }
        }
        if (helper == null || pending.isEmpty()) {
            DialogUtils.showToast(activity, "暂时没有离线单据");
            return false;
        }
        return true;
    }

    private void uploadNext() {
        current = pending.pollFirst();
        if (current == null) {
            callback.onSyncDone(false, done, failed);
            return;
        }
        helper.loadOrder(String.valueOf(current.get("单据ID"))).subscribe(activity.getLifecycle(), bundle -> {
            Bundle bill = (Bundle) bundle;
            int orderTypeId = bill.getInt("ordertypeid", 1);
            boolean post = orderTypeId == 1002 || BillUtils.isOrderBill(orderTypeId);
            BillSubmitter.SubmitType type = post ? BillSubmitter.SubmitType.BILL_SUBMIT : BillSubmitter.SubmitType.DRAFT;
            bill.putBoolean("submit", post);
            uploader.setSelectedAction(new BillUploadMessage(type, ""));
            uploader.submit(new BillData(bill), type);
        }, error -> {
            DialogUtils.showError(activity, (Throwable) error);
            onUploaded(false, null);
        });
    }

    private void onUploaded(boolean succeed, BillData draft) {
        current.put("success", String.valueOf(succeed));
        if (succeed) {
            done++;
            current.put("平台编号", draft.getOrderno());
            // The local rows keep the server's ids, so the bill shows as uploaded.
            helper.uploadBill(Integer.toString(draft.getOrderid()), String.valueOf(current.get("单据ID")),
                            false, draft.getOrderno(), String.valueOf(draft.getUUID()))
                    .subscribe(activity.getLifecycle(), FlowConsumers.getEmptyConsume(), Throwable::printStackTrace);
        } else {
            failed++;
        }
        uploadNext();
    }

    private void deleteNext() {
        current = pending.pollFirst();
        if (current == null) {
            callback.onSyncDone(true, done, failed);
            return;
        }
        String id = String.valueOf(current.get("单据ID"));
        helper.uploadBill("", id, true, "", "").subscribe(activity.getLifecycle(), result -> {
            done++;
            deleteNext();
        }, error -> {
            failed++;
            deleteNext();
        });
    }
}
