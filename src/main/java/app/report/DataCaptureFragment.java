/*
 * Gives report fragments a data loader, created on attach, and one shared activity-result
 * launcher. Each start method queues a callback and then launches. When a result arrives, the
 * oldest queued callback receives it. Starts made with a request code are routed to
 * handleActivityResult, so a subclass sees the code, result code and data. The loader and launcher
 * are set in onAttach, so the start methods and any loading depend on the fragment having been
 * attached.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import data.DataLoader;
import app.network.PriceSourceFactory;

import com.fensatra.t1fxzyb.activity.BaseActivity;

import flow.EnvProvider;

import java.util.concurrent.ConcurrentLinkedQueue;

public class DataCaptureFragment extends Fragment implements EnvProvider
{
    private androidx.activity.result.ActivityResultLauncher<Intent> startActivityRequestLauncher;
    /**
     * Each launch adds one callback, and each result removes the head of the queue. Results must
     * therefore come back in launch order to reach the right callback. A result that arrives while
     * the queue is empty is dropped.
     */
    private final ConcurrentLinkedQueue<androidx.activity.result.ActivityResultCallback<ActivityResult>> pendingCallbacks = new ConcurrentLinkedQueue<>();

    /**
     * Stays null until onAttach runs, and subclasses call load on it directly.
     */
    public DataLoader dataCapture;

    public void onAttach(Context paramContext)
    {
        super.onAttach(paramContext);
        // The result launcher below is registered in onAttach because a launcher must be
        // registered before the fragment reaches STARTED.
        // Mode 1 follows the app's offline setting.
        setDataCapture(PriceSourceFactory.create(this, 1));

        // 结果按请求入队的顺序交给对应的回调
        startActivityRequestLauncher = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                result -> dispatchResult(this, result)
        );
    }

    /**
     * Returns false at the first permission that is not granted. Below API 23 there are no runtime
     * grants, so it returns true without checking. An empty argument list also gives true.
     */
    protected final boolean hasPermissions(String... perms) {
        if (Build.VERSION.SDK_INT >= 23) {
            for (String p : perms) {
                if (requireContext().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }
    /**
     * Does nothing here; results launched through startActivityForCode end up here with their
     * request code, so subclasses override it to react.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Does nothing when the host activity is not a BaseActivity, including when the fragment is
     * detached and getActivity returns null.
     */
    public void dismissAnimation()
    {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity)
            ((BaseActivity) activity).tryDismissLoading();
    }

    public Lifecycle getInnerLifecycle()
    {
        return this.getLifecycle();
    }

    public Resources getInnerResources()
    {
        return this.getResources();
    }

    public void showAnimation()
    {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity)
            ((BaseActivity) activity).showAnimation();
    }

    public final DataLoader getDataCapture()
    {
        return this.dataCapture;
    }

    public final void setDataCapture(DataLoader dataLoader)
    {
        this.dataCapture = dataLoader;
    }
    /**
     * The request code is captured in the queued callback, because the launcher itself carries no
     * code.
     */
    public final void startActivityForCode(Intent intent, int i) {
        pendingCallbacks.add(result -> dispatchIndexedResult(this, i, result));
        // 使用 startActivityRequestLauncher 进行跳转
        startActivityRequestLauncher.launch(intent);
    }
    public final void startActivityWithCallback(Intent intent, androidx.activity.result.ActivityResultCallback<ActivityResult> callback) {
        pendingCallbacks.add(callback);
        startActivityRequestLauncher.launch(intent);
    }
    /**
     * Takes the fragment as an explicit parameter; the launcher lambda passes this.
     */
    private static final void dispatchResult(DataCaptureFragment this$0, ActivityResult result) {
        androidx.activity.result.ActivityResultCallback<ActivityResult> callback = this$0.pendingCallbacks.poll();
        if (callback != null) {
            callback.onActivityResult(result);
        }
    }
    /**
     * Unpacks the ActivityResult into the three-argument form that handleActivityResult takes.
     */
    private static final void dispatchIndexedResult(DataCaptureFragment this$0, int requestCode, ActivityResult result) {
        this$0.handleActivityResult(requestCode, result.getResultCode(), result.getData());
    }
}
