/*
 * Lets the user review up to four images attached to an order and send the whole set to the server
 * in one confirm action. onCreate builds the network loader, and onViewCreated reads the order id
 * and type from the arguments before it embeds the photo picker, so both are set before any
 * thumbnail URL or upload uses them. On confirm, each of the four slots becomes an upload flow, or
 * a delete request when it holds no file; the flows are concatenated and folded with AndReducer. A
 * failed slot opens a retry dialog whose answer feeds back into that slot's flow.
 */
package app.report;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.BaseResponse;
import entry.BillImage;

import flow.FlowConsume;
import flow.FlowWarp;
import flow.Supplier;

import app.util.BillUtils;
import app.util.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlinx.coroutines.flow.Flow;

import app.network.FileRequestBody;
import app.network.PriceSourceFactory;

import data.DataLoader;

import kotlin.Unit;

import kotlin.ranges.IntRange;

public final class BillImageFragment extends BottomSheetDialogFragment {
    /**
     * Picker placed in R.id.linearLayout by setupPhotosFragment; on confirm it is asked for the
     * files currently picked, one per slot in slot order.
     */
    private PhotoPickerFragment photosFragment;

    private int orderId;

    private int orderTypeId;

    private DataLoader imageCapture;

    /**
     * Builds a four-column section whose thumbnails load each slot's current image from the
     * server, then swaps the resulting picker into the layout.
     */
    private final void setupPhotosFragment() {
        ThumbBatch section = ChartBuilder.addSectionWithDefaults(new ChartBuilder(requireContext(), 4), "", false, 2, null);
        // Slots are numbered from 1: the do-while runs for i = 1, 2, 3, 4 and stops when ++i
        // reaches 5, matching the 1..4 range used on upload.
        int i = 1;
        do
            section.addThumb(BillUtils.buildProdUrl("BSImageBill.api", BillUtils.concatObjects(orderId, ',', orderTypeId, ',', i, ',', BaseApplication.getUserID())));
        while (++i < 5);
        photosFragment = ChartBuilder.createChartWithDefaults(section.build().setDismissible(true), false, 0, 0, 7, null);
        getChildFragmentManager().beginTransaction().replace(R.id.linearLayout, photosFragment).commit();
    }

    private static final void onConfirmClick(BillImageFragment this$0, View view) {
        this$0.uploadAllImages();
    }

    private static final void onCancelClick(BillImageFragment this$0, View view) {
        this$0.dismiss();
    }

    // A negative order id asks the server to delete the image at that index.
    private final FlowWarp uploadBillImage(File f, boolean del, int index) {
        // Builds one request for slot index and maps the response to its success flag; an error
        // from the request or from requireSuccess becomes a retry prompt instead of failing the
        // chain.
        DataLoader netApis = imageCapture;
        String cd = BaseApplication.getUID() + "/" + BaseApplication.getBookName();
        // For example, orderId 57 is sent as 57 for an upload and as -57 when del is true.
        return netApis.addBillImage(cd,
                new BillImage(String.valueOf(BaseApplication.getUserID()),
                        BillUtils.nullToEmpty(orderId * (!del ? 1 : -1)),
                        BillUtils.nullToEmpty(orderTypeId), String.valueOf(index),
                        String.valueOf(f.length()), "", "Android"),
                new FileRequestBody(f)).map(v -> extractSuccess(v)).onErrorResumeNext((throwable) -> buildRetryFlow(this, index, throwable, f, del)
        );
    }

    private static final Flow buildRetryFlow(BillImageFragment this$0, int index, Throwable it, File f, boolean del) {
        return FlowWarp.Companion.create(supplier -> showRetryDialog(this$0, index, it, f, del, supplier)
                );
    }

    private static final Unit showRetryDialog(BillImageFragment this$0, int index, Throwable it, final File f, boolean del, Supplier $this$create) {
        DialogUtils.showConfirmDialogOptional(this$0.getContext(),
                BillUtils.concatObjects("图片", index, it.getMessage(), "上传失败,是否重试?"),
                (d, which) -> onRetryConfirm(this$0, f, del, index, $this$create, d, which),
                (d, which) -> onRetryCancel($this$create, d, which), false);
        return Unit.INSTANCE;
    }

    /**
     * Declining a retry supplies TRUE and completes, so a skipped slot counts as success in the
     * AND reduction.
     */
    private static final void onRetryCancel(final Supplier $this$create, DialogInterface d, int which) {
        $this$create.supply(Boolean.TRUE);
        $this$create.complete();
    }

    /**
     * Retries by building a fresh request for the same slot, which carries its own error handler,
     * so a further failure can prompt again; the result goes to the waiting supplier, and the
     * subscription is tied to the fragment's lifecycle.
     */
    private static final void onRetryConfirm(BillImageFragment this$0, final File f, boolean del, int index, final Supplier $this$create, DialogInterface d, int which) {
        FlowWarp retry = this$0.uploadBillImage(f, del, index);
        Lifecycle lifecycle = this$0.getLifecycle();
        retry.subscribe(lifecycle, (FlowConsume<Boolean>) ok -> onUploadSuccess($this$create, (boolean) ok),
                (FlowConsume<Throwable>) it -> onUploadError($this$create, it));
    }

    private static final void onUploadSuccess(Supplier $this$create, boolean it) {
        $this$create.supply(it);
        $this$create.complete();
    }

    private static final void onUploadError(Supplier $this$create, final Throwable it) {
        $this$create.error(it);
    }

    private static final Boolean extractSuccess(BaseResponse it) {
        return it .requireSuccess();
    }

    /**
     * Pairs slot n with the (n-1)th picked file: with two files picked, slots 1 and 2 upload them,
     * and slots 3 and 4 get an empty-path File and are sent as whatever isEmptyValue decides.
     */
    private final void uploadAllImages() {
        List files = photosFragment.getExistingFiles();

        IntRange indices = new IntRange(1, 4);
        Collection indexCollection = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator iterator = indices.iterator();
        while (iterator.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            File fileOrNull = (File) CollectionsKt.getOrNull(files, index - 1);
            // A File with an empty path reports length() as 0, and that 0 is the size sent in the
            // request.
            if (fileOrNull == null) {
                fileOrNull = new File("");
            }
            indexCollection.add(uploadBillImage(fileOrNull, BillUtils.isEmptyValue(fileOrNull), index));
        }
        FlowWarp upload = FlowWarp.Companion.concat(indexCollection).reduce(AndReducer.INSTANCE);

        Lifecycle lifecycle = this.getLifecycle();
        upload.subscribe(lifecycle, (FlowConsume<Boolean>) t -> onUploadAllSuccess(this, t),
                (FlowConsume<Throwable>) it -> onUploadAllError(this, it));
    }

    /**
     * Shows a toast and closes the sheet without reading the reduced value, so declined retries
     * still end here.
     */
    private static final void onUploadAllSuccess(BillImageFragment this$0, Boolean b) {
        DialogUtils.showToast(this$0.getContext(), "图片更新成功");
        this$0.dismiss();
    }

    /**
     * The sheet stays open after the error so the user can confirm again or cancel.
     */
    private static final void onUploadAllError(BillImageFragment this$0, Throwable it) {
        DialogUtils.showError(this$0.getContext(), it);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataLoader capture = PriceSourceFactory.create(FragmentEnvProviders.toEnvProvider(this), 3);
        imageCapture = capture;
        // Back presses and outside taps do not close the sheet; in this class it closes only
        // through cancel or a finished upload.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_billsimage, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = this.getArguments();
        this.orderId = arguments != null ? arguments.getInt("orderid", 0) : 0;
        arguments = getArguments();
        this.orderTypeId = arguments != null ? arguments.getInt("ordertypeid", 0) : 0;
        view.findViewById(R.id.confirm).setOnClickListener(v -> onConfirmClick(this, v));
        view.findViewById(R.id.cancel).setOnClickListener(v -> onCancelClick(this, v));
        setupPhotosFragment();
    }
}
