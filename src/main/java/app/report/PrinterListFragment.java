/*
 * Shows the printers stored in the app's data service and lets the user add a cloud printer
 * through a child dialog, pick a default by tapping, and delete by swiping. On view creation, one
 * request loads the stored rows and turns each into a PrinterInfo. The cloud printer API is then
 * asked for each printer's status, one at a time, and the ordered result goes to the adapter.
 * Adding runs a chain of cloud checks and then a local insert before the new item is appended.
 * Deleting unbinds the printer in the cloud and then removes its local record. The remembered
 * default printer lives in selectedPrinter and is read by the row holders when they bind.
 */
package app.report;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.fensatra.lite.R;

import entry.CloudBaseResponse;
import entry.PrinterInfo;
import entry.PrinterStatus;
import entry.SqlDataResponse;

import flow.FlowConsume;
import flow.FlowWarp;
import flow.Function;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.PrefsHelper;
import app.network.ApiQueryParams;
import app.network.NetApis;
import app.network.PrinterApi;
import app.ui.SwipeDragCallback;
import adapter.ListRecyclerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import kotlinx.coroutines.flow.Flow;

import data.DataLoader;
import listener.OnDeviceSelectedListener;

import app.dimen.DensityUtils;

import app.network.PrinterApi.DefaultImpls;

public final class PrinterListFragment extends BaseRefreshListFragment<PrinterInfo> {

    /**
     * Cloud printer API used for the bind, bound-check, info, status and unbind calls. It is
     * created once per fragment instance.
     */
    private final PrinterApi printerApi = PrinterApi.PrinterApiProvider.INSTANCE.createApi();
    private final Gson gson = new Gson();
    /**
     * Default printer parsed from the "default_print" preference, or null when none is stored.
     * Rows compare device ids against it to mark the default and to copy its remote flag.
     */
    private PrinterInfo selectedPrinter;
    /**
     * Receives a tapped row as the item serialized by gson. When it is null, taps only refresh
     * rows.
     */
    private OnDeviceSelectedListener listener;
    /**
     * Opens a new add dialog each time the floating add button is tapped.
     */
    private final View.OnClickListener addClickListener = view -> showAddDialog(this, view);

    /**
     * Wraps a new AddPrinterDialog in a ChildFragmentDialog and shows it through the child
     * fragment manager. The submit callback passes the entered code, checksum and notes, plus the
     * wrapper so that addPrinter can dismiss it on success.
     */
    private static void showAddDialog(PrinterListFragment fragment, View v) {
        AddPrinterDialog addDialog = new AddPrinterDialog();
        ChildFragmentDialog p = new ChildFragmentDialog(addDialog);
        addDialog.setOnSubmit((code, sum, notes) -> {
            fragment.addPrinter(code, sum, notes, p);
            return Unit.INSTANCE;
        });
        p.show(fragment.getChildFragmentManager(), "CloudPrinter");
    }

    /**
     * Validates and saves a cloud printer.
     */
    private void addPrinter(String code, String sum, String notes, ChildFragmentDialog dialog) {
        // The chain runs in this order: bind or bound-check, verifyPrinterCode on the return code,
        // the info query with a duplicate check, the status merge, the local insert, then
        // onPrinterSaved. Steps reject by throwing IllegalStateException, and the error consumer
        // onAddError shows errors in a dialog. The subscription is tied to the fragment's
        // lifecycle.
        FlowWarp printerFlow;
        // The checksum path needs both fields to be non-empty. The shown dialog only submits when
        // both are filled, but an empty checksum here falls back to the bound-check call with the
        // bare code.
        boolean hasChecksum = code.length() > 0 && sum.length() > 0;
        if (hasChecksum) {
            // With a checksum the code is sent as "code#checksum"
            String token = code + "#" + sum;
            // For example, code "A1" with checksum "9" gives the token "A1#9".
            printerFlow = DefaultImpls.bindPrinter$default(printerApi, null, null, token, 3, null);
        } else {
            printerFlow = DefaultImpls.isPrinterBound$default(printerApi, null, null, code, 3, null);
        }
        printerFlow.concatMap((Function<CloudBaseResponse, Flow>) r -> verifyPrinterCode(this, code, r))
            .concatMap((Function<CloudBaseResponse, Flow>) r -> insertPrinter(this, code, sum, notes, r))
            .subscribe(getLifecycle(), (FlowConsume<CloudBaseResponse>) r -> onPrinterSaved(this, dialog, notes, r),
                (FlowConsume<Throwable>) e -> onAddError(this, e));
    }

    /**
     * Accepts the first response only when its return code is one of the listed codes. Otherwise
     * it throws with the server's failure message, which stops the chain. On acceptance it queries
     * printer info for the same code and continues with the duplicate check.
     */
    private static Flow verifyPrinterCode(PrinterListFragment fragment, String code, CloudBaseResponse r) {
        // Return codes that allow the printer to be added
        final int[] codes = new int[]{0, 10205};
        boolean accepted = false;
        for (int knownCode : codes) {
            if (knownCode == r.getReturnCode()) {
                accepted = true;
                break;
            }
        }
        if (!accepted) {
            String msg = r.failedMsg();
            throw new IllegalStateException(msg);
        }

        return DefaultImpls.queryPrinterInfo$default(fragment.printerApi, null, null, code, 3, null)
            .concatMap(res -> checkDuplicateDevice(fragment, code, (CloudBaseResponse) res));
    }

    /**
     * Rejects a printer whose returned info is already among the adapter's items, using the list's
     * contains and therefore PrinterInfo equality. Otherwise it fetches the status and merges it
     * into the info response.
     */
    private static Flow checkDuplicateDevice(PrinterListFragment fragment, String code, CloudBaseResponse res) {
        if (fragment.getAdapter().getItems().contains(res.getReturnData())) {
            throw new IllegalStateException("相同编号打印机已存在，请检查后重输入");
        }

        return DefaultImpls.queryPrinterStatus$default(fragment.printerApi, null, null, code, 3, null)
            .map(r -> mergeStatus(res, (CloudBaseResponse) r));
    }

    /**
     * Requires the info response to be successful, then copies the status code from the status
     * response onto the returned PrinterInfo, using -1 when the status payload is null. The info
     * response is passed on, not the status response, so later steps read the printer from it.
     */
    private static CloudBaseResponse mergeStatus(CloudBaseResponse res, CloudBaseResponse r) {
        if (!res.isSuccess()) {
            String msg = res.failedMsg();
            throw new IllegalStateException(msg);
        }

        PrinterInfo printerBindInfo = (PrinterInfo) res.getReturnData();
        if (printerBindInfo != null) {
            PrinterStatus printerStatus = (PrinterStatus) r.getReturnData();
            printerBindInfo.setStatusCode(printerStatus != null ? printerStatus.getStatusCode() : -1);
        }

        return res;
    }

    /**
     * Posts the new printer as a local record with request 198, which the notes edit and delete
     * also use. The seven arguments are, in order: an action value (0 here, 1 for notes, 2 for
     * delete), device type id, a slot the other requests fill with sId (0 here), the entered code,
     * the type name, the checksum and the notes. It relies on returnData being a PrinterInfo,
     * which mergeStatus has already read.
     */
    private static Flow insertPrinter(PrinterListFragment fragment, String code, String sum, String notes, CloudBaseResponse it) {
        DataLoader dataLoader = fragment.getDataCapture();
        Object[] arrayOfObject = new Object[7];
        Integer zero = (Integer) (arrayOfObject[0] = 0);
        Object returnData = it.getReturnData();
        arrayOfObject[1] = ((PrinterInfo) returnData).getDeviceTypeId();
        arrayOfObject[2] = zero;
        arrayOfObject[3] = code;
        arrayOfObject[4] = ((PrinterInfo) it.getReturnData()).getDeviceTypeName();
        arrayOfObject[5] = sum;
        arrayOfObject[6] = notes;
        return dataLoader.postData(198, new ApiQueryParams(arrayOfObject))
            .map(r -> checkSqlSuccess(it, r));
    }

    /**
     * On success, the notes typed in the dialog are set on the returned printer, the printer is
     * appended to the list, and the dialog closes. On failure, a toast shows the server message
     * and the dialog stays open.
     */
    private static void onPrinterSaved(PrinterListFragment fragment, ChildFragmentDialog p, String notes, CloudBaseResponse res) {
        if (res.isSuccess()) {
            ListRecyclerAdapter adapter = fragment.getAdapter();
            Object returnData = res.getReturnData();
            ((PrinterInfo) returnData).setNotes(notes);
            adapter.addItem(returnData);
            p.dismiss();
        } else {
            DialogUtils.showToast(fragment.getContext(), res.failedMsg());
        }
    }

    private static void onAddError(PrinterListFragment fragment, Throwable e) {
        DialogUtils.showError(fragment.getContext(), e);
    }

    /**
     * Load failures show the same error dialog as add failures.
     */
    private static void onLoadError(PrinterListFragment fragment, Throwable e) {
        DialogUtils.showError(fragment.getContext(), e);
    }

    /**
     * Turns the stored-printer query result into a flow that emits one PrinterInfo per row, in row
     * order. Each row's code, type id, type name, sId, remark and check code are copied. The other
     * text fields start empty, the status starts at -1 until fetchStatus fills it in, and the flag
     * argument is true.
     */
    private static Flow toPrinterFlow(SqlDataResponse response) {
        response.requireSuccess();
        FlowWarp.Companion companion = FlowWarp.Companion;
        List<Map<String, String>> mapList = response.toMapList();

        Iterable<Map<String, String>> iterable = (Iterable<Map<String, String>>) mapList;
        // This is only the initial capacity: the list's size when it is a Collection, otherwise
        // 10.
        int size = iterable instanceof Collection ? ((Collection<?>) iterable).size() : 10;
        Collection<Object> targetDestination = new ArrayList<>(size);
        for (Map<String, String> item : iterable) {

            // A missing code or name becomes an empty string; typeID and s_ID are converted with
            // AppUtils.toInt.
            String u_Code = BillUtils.nullToEmpty(item.get("u_Code"));
            int id = AppUtils.toInt(item.get("typeID"));
            String u_Name = BillUtils.nullToEmpty(item.get("u_Name"));
            int sId = AppUtils.toInt(item.get("s_ID"));
            // A missing remark becomes "", so loaded items never have null notes.
            String notes = item.get("u_Remark");
            if (notes == null) {
                notes = "";
            }

            // checkCode must be present. A row without it makes Objects.requireNonNull throw a
            // NullPointerException, which ends the conversion.
            String checkCode = Objects.requireNonNull(item.get("checkCode"));
            targetDestination.add(new PrinterInfo(u_Code, id, u_Name, "", "", "", "", -1, sId, true, notes, checkCode));
        }
        return companion.fromIterable((Iterable) targetDestination);


    }

    /**
     * Queries the status by device id and writes it onto the same PrinterInfo. If the query fails,
     * onErrorReturn emits the item unchanged, still with status -1 from toPrinterFlow, so one
     * unreachable printer does not stop the others from loading.
     */
    private static Flow fetchStatus(PrinterListFragment fragment, PrinterInfo info) {
        return DefaultImpls.queryPrinterStatus$default(fragment.printerApi, null, null, info.getDeviceId(), 3, null)
            .map(r -> applyStatus(info, (CloudBaseResponse) r))
            .onErrorReturn(e -> fallbackInfo(info, (Throwable) e));
    }

    /**
     * Changes the passed item in place and returns it. A null status payload maps to -1, which
     * bindPrinter shows as an empty state label.
     */
    private static PrinterInfo applyStatus(PrinterInfo info, CloudBaseResponse r) {
        PrinterStatus printerStatus = (PrinterStatus) r.getReturnData();
        info.setStatusCode(printerStatus != null ? printerStatus.getStatusCode() : -1);
        return info;
    }

    private static PrinterInfo fallbackInfo(PrinterInfo info, Throwable e) {
        return info;
    }

    /**
     * Used by deletePrinter: a successful unbind response maps to true, and falseOnError turns a
     * failed call into false.
     */
    private static Boolean isSuccessful(CloudBaseResponse r) {
        return r.isSuccess();
    }

    private static Boolean falseOnError(Throwable e) {
        return Boolean.FALSE;
    }


    /**
     * Copies the collected set into a new list, keeping insertion order, and submits it to the
     * adapter.
     */
    private static void onPrintersLoaded(PrinterListFragment fragment, Set items) {
        fragment.getAdapter().submitList(new ArrayList<>(items));
    }

    @Override
    public ListRecyclerAdapter createAdapter() {
        // Every holder the adapter creates receives this fragment, so rows can read the default
        // printer and post requests.
        return new PrinterAdapter(this);
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The add button is created in code and appended to the binding's container, 8 dp from the
        // right and bottom edges.
        FloatingActionButton fab = new FloatingActionButton(view.getContext());
        fab.setImageResource(R.drawable.ic_add_white_36dp);
        ViewGroup container = getBinding().container;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        params.gravity = 8388629;
        params.rightMargin = DensityUtils.dp(8.0F);
        params.bottomMargin = DensityUtils.dp(8.0F);
        container.addView(fab, params);
        fab.setOnClickListener(this.addClickListener);
        // The stored default is parsed only when the preference looks like a JSON object. An empty
        // value leaves selectedPrinter null.
        String json = (String) PrefsHelper.get(requireContext(), "default_print", "");
        if (json.length() > 0 && json.startsWith("{")) {
            this.selectedPrinter = (PrinterInfo) this.gson.fromJson(json, PrinterInfo.class);
        }

        // A tap sends the item as JSON to the listener, then refreshes two rows: the row of the
        // previous default and the tapped row, so bindPrinter redraws the default label on both.
        // Between finding the old index and refreshing, selectedPrinter is re-read from the
        // preference rather than set to the tapped item.
        ListRecyclerAdapter.OnItemClickListener onItemClickListener = new ListRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view1, int position) {
                PrinterInfo item = (PrinterInfo) getAdapter().getItem(position);
                OnDeviceSelectedListener listener = PrinterListFragment.this.getListener();
                if (listener != null) {
                    String json1 = PrinterListFragment.this.gson.toJson(item);
                    listener.onDeviceSelected(json1);
                }
                List items = PrinterListFragment.this.getAdapter().getItems();

                // Position of the previous default printer, -1 if it is not listed
                int index = 0;
                // Linear search by device id. When there is no previous default, the comparison is
                // against null.
                Iterator iterator = items.iterator();

                while (true) {
                    if (!iterator.hasNext()) {
                        index = -1;
                        break;
                    }
                    String deviceId = ((PrinterInfo) iterator.next()).getDeviceId();
                    PrinterInfo selected = PrinterListFragment.this.selectedPrinter;
                    if (Objects.equals(deviceId, selected != null ? selected.getDeviceId() : null)) {
                        break;
                    }
                    ++index;
                }
                PrinterListFragment.this.selectedPrinter = (PrinterInfo) PrinterListFragment.this.gson.fromJson((String) PrefsHelper.get(requireContext(), "default_print", ""), PrinterInfo.class);
                // An index of -1 means the previous default is not in the list, so only the tapped
                // row is refreshed.
                if (index >= 0) {
                    PrinterListFragment.this.getAdapter().notifyItemChanged(index);

                }
                PrinterListFragment.this.getAdapter().notifyItemChanged(position);

            }
        };
        this.getAdapter().setOnItemClickListener(onItemClickListener);
        // Swiping an item asks whether the printer should be deleted
        SwipeDragCallback callback = new SwipeDragCallback(0, 16) {
            @Override
            public boolean canMoveTo(RecyclerView.ViewHolder from, RecyclerView.ViewHolder target) {
                // Reordering is handed to the adapter's moveItem, and its result decides whether
                // the move is accepted.
                return PrinterListFragment.this.getAdapter().moveItem(from.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onItemDismissed(RecyclerView.ViewHolder position) {
                // A swipe on a position with no item does nothing.
                PrinterInfo item = (PrinterInfo) PrinterListFragment.this.getAdapter().getItemAt(position.getAdapterPosition());
                if (item == null) {
                    return;
                } else {
                    Context ctx = PrinterListFragment.this.getContext();
                    // Confirming starts the unbind and delete. Cancelling redraws every row so the
                    // swiped row comes back into view.
                    DialogInterface.OnClickListener onConfirm = (di, whichButton) -> {
                        PrinterListFragment.this.deletePrinter(item);
                    };

                    DialogInterface.OnClickListener onCancel = (di, whichButton) ->
                    {
                        getAdapter().notifyDataSetChanged();
                    };
                    DialogUtils.showConfirmDialogOptional(ctx, "是否确认删除该打印机?", onConfirm, onCancel, false);

                }
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(this.getRecyclerView());
        // Loads the stored printers with request 199. concatMap keeps row order and fetches
        // statuses one after another. The LinkedHashSet keeps that order and drops any item equal
        // to one already collected.
        FlowWarp flow = getDataCapture().postData(199, new ApiQueryParams(0, "", ""))
            .concatMap((r) -> toPrinterFlow(r))
            .concatMap((i) -> fetchStatus(this, (PrinterInfo) i))
            .collectInto(new LinkedHashSet());
        flow.subscribe(getLifecycle(), (FlowConsume<Set>) (it) -> onPrintersLoaded(this, it),
            (FlowConsume<Throwable>) (e) -> onLoadError(this, e));

    }

    /**
     * Unbinds the printer in the cloud first. The outcome becomes a Boolean, with a failed call
     * turned into false, and the local delete request follows in both cases, using action value 2
     * and the item's stored fields.
     */
    private void deletePrinter(PrinterInfo item) {
        FlowWarp result = DefaultImpls.unbindPrinter$default(printerApi, null, null, item.getDeviceId(), 3, null)
            .map((resp) -> isSuccessful((CloudBaseResponse) resp))
            .onErrorReturn((e) -> falseOnError((Throwable) e))
            .concatMap((r) -> buildDeleteRequest(this, item, (Boolean) r));
        result.subscribe(getLifecycle(), (FlowConsume<SqlDataResponse>) (res) -> onDeleteResult(this, item, res),
            (FlowConsume<Throwable>) (e) -> PrinterListFragment.onDeleteError(this, e));
    }

    private static Flow buildDeleteRequest(PrinterListFragment fragment, PrinterInfo item, Boolean r) {
        return fragment.getDataCapture().postData(198,
            new ApiQueryParams(2, item.getDeviceTypeId(), item.getSId(), item.getDeviceId(), item.getDeviceTypeName(), item.getCheckCode(), item.getNotes())
        );
    }

    /**
     * Shows the "Mess" value of the first result row as a toast, then removes the item only when
     * requireSuccess returns true. The first row is read before the success check, so the response
     * must hold at least one row.
     */
    private static void onDeleteResult(PrinterListFragment fragment, PrinterInfo item, SqlDataResponse res) {
        DialogUtils.showToast(fragment.getContext(), (String) ((Map) res.toMapList().get(0)).get("Mess"));
        if (res.requireSuccess()) {
            fragment.getAdapter().removeItem(item);
        }
    }

    /**
     * On failure, every row is redrawn so the swiped row reappears, and then the error is shown.
     */
    private static void onDeleteError(PrinterListFragment fragment, Throwable e) {
        fragment.getAdapter().notifyDataSetChanged();
        DialogUtils.showError(fragment.getContext(), e);
    }

    /**
     * Requires the local insert to succeed, then passes on the cloud response that carries the new
     * printer.
     */
    private static CloudBaseResponse checkSqlSuccess(CloudBaseResponse it, SqlDataResponse response) {
        response.requireSuccess();
        return it;
    }

    /**
     * Read by PrinterViewHolder.bindPrinter to mark the default row.
     */
    PrinterInfo getSelectedPrinter() {
        return this.selectedPrinter;
    }

    public final OnDeviceSelectedListener getListener() {
        return this.listener;
    }

    public final void setListener(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Input form for a cloud printer's code, checksum and notes. onSubmit must be set before the
     * submit button is tapped, because it is invoked without a null check.
     */
    public static final class AddPrinterDialog extends BaseFragment {
        public Function3<String, String, String, Unit> onSubmit;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.cloud_printer_input, container, false);
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.textInputLayout2);
            TextInputLayout checksums_layout = (TextInputLayout) view.findViewById(R.id.checksums_layout);
            Button submitButton = (Button) view.findViewById(R.id.submit);
            TextInputEditText notesInput = (TextInputEditText) view.findViewById(R.id.notes);
            submitButton.setOnClickListener((v) ->
            {
                // The code field is checked first, then the checksum. An empty field gets its
                // error text and the submit stops there.
                boolean isEmpty = TextUtils.isEmpty(textInputLayout.getEditText() != null ? textInputLayout.getEditText().getText() : null);
                if (isEmpty) {
                    textInputLayout.setError("请录入打印机编号");
                    return;
                }
                isEmpty = TextUtils.isEmpty(checksums_layout.getEditText() != null ? checksums_layout.getEditText().getText() : null);
                if (isEmpty) {
                    checksums_layout.setError("请录入打印机校验码");
                    return;
                }
                // Both error texts are cleared before the callback runs, so an earlier message
                // does not stay on screen.
                textInputLayout.setError("");
                checksums_layout.setError("");
                Function3<String, String, String, Unit> callback = this.getOnSubmit();
                EditText codeEdit = textInputLayout.getEditText();
                Editable codeText = codeEdit.getText();
                String deviceId = codeText.toString();
                EditText sumEdit = checksums_layout.getEditText();
                Editable sumText = sumEdit.getText();
                String sum = sumText.toString();

                // The code and checksum are passed exactly as typed, without trimming, and the
                // notes may be empty.
                callback.invoke(deviceId, sum, String.valueOf(notesInput.getText()));

            });
        }

        public final void setOnSubmit(Function3<String, String, String, Unit> onSubmit) {
            this.onSubmit = onSubmit;
        }

        public final Function3<String, String, String, Unit> getOnSubmit() {
            return this.onSubmit;
        }

    }


}
