/*
 * Binds one printer row: the model name with a default marker, the device code, the notes, a
 * status label, and a two-button toggle whose choice is written back to the item's remote flag.
 * Tapping the notes opens a text input. A saved value is posted as a local update and, once the
 * request emits, copied into the item and the row. The owning fragment supplies the default
 * printer, the context, the data loader and the lifecycle for these requests.
 */
package app.report;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.fensatra.lite.R;

import adapter.ListRecyclerAdapter;

import entry.PrinterInfo;
import entry.SqlDataResponse;

import flow.FlowConsume;
import flow.FlowConsumers;
import flow.FlowWarp;

import app.util.DialogUtils;
import app.util.BillUtils;
import app.order.ViewUtilsKt;
import app.network.NetApis;
import app.network.ApiQueryParams;

import java.util.Objects;

import data.DataLoader;

public final class PrinterViewHolder extends ListRecyclerAdapter.ItemViewHolder {
    final PrinterListFragment fragment;
    private final MaterialButtonToggleGroup remoteToggle;
    private final TextView notesText;

    PrinterViewHolder(final PrinterAdapter adapter, PrinterListFragment fragment, View view) {
        super(view);
        this.fragment = fragment;

        View found = this.getRootView().findViewById(R.id.remoteData);
        this.remoteToggle = (MaterialButtonToggleGroup) found;
        found = this.getRootView().findViewById(R.id.devicetype);
        this.notesText = (TextView) found;
        // The toggle is made visible here because the shared row layout is used for these
        // printers.
        this.remoteToggle.setVisibility(View.VISIBLE);
        // Each check change writes to the item at the holder's current adapter position: remote is
        // true only when the systemStyle button is checked. A position with no item is ignored.
        this.remoteToggle.addOnButtonCheckedListener((group, checkedId, isChecked) ->
        {
            PrinterInfo info = (PrinterInfo) adapter.getItem(this.getAdapterPosition());
            if (info == null) {
                return;
            }

            info.setRemoteData(group.getCheckedButtonId() == R.id.systemStyle);
        });
        // Adds an edit icon at the right end of the notes text.
        this.notesText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.edit_image, 0);
    }

    /**
     * Runs once the update request emits. It sets the new notes on the item and redraws the notes
     * line without reading the response.
     */
    private static void updateNotes(PrinterInfo item, String v, PrinterViewHolder holder, SqlDataResponse it) {
        item.setNotes(v);
        holder.notesText.setText("备注:" + item.getNotes());
    }

    /**
     * Opens the shared text input. Its callback receives the text and a flag, and saveNotes acts
     * only when the flag is false.
     */
    private static void showNotesDialog(PrinterListFragment fragment, PrinterInfo item, PrinterViewHolder holder, View it) {
        DialogUtils.showTextInput(fragment.requireContext(), "输入修改信息",
            1, true,
            (text, r) -> saveNotes(fragment, item, holder, text, r));
    }

    /**
     * Posts request 198 with action value 1, the item's stored fields, and the new text in the
     * notes slot. The row changes only after the request emits, and errors go to the shared error
     * consumer.
     */
    private static void saveNotes(PrinterListFragment fragment, PrinterInfo item, PrinterViewHolder holder, String v, boolean r) {
        if (!r) {
            DataLoader dataLoader = fragment.getDataCapture();
            Object[] args = new Object[7];
            args[0] = 1;
            args[1] = item.getDeviceTypeId();
            args[2] = item.getSId();
            args[3] = item.getDeviceId();
            args[4] = item.getDeviceTypeName();
            args[5] = item.getCheckCode();
            args[6] = v;
            FlowWarp warp = dataLoader.postData(198,
                new ApiQueryParams(args));
            warp.subscribe(fragment.getLifecycle(),
                (FlowConsume<SqlDataResponse>) (res) -> updateNotes(item, v, holder, res),
                FlowConsumers.getErrorConsume());
        }
    }

    public void bindPrinter(ListRecyclerAdapter adapter, int position, PrinterInfo item) {
        View found = this.getRootView().findViewById(R.id.name);
        TextView nameText = (TextView) found;
        found = this.getRootView().findViewById(R.id.address);
        TextView addressText = (TextView) found;
        found = this.getRootView().findViewById(R.id.BondState);
        TextView stateText = (TextView) found;
        String title = item.getDeviceTypeName();
        // When the device id matches the fragment's default, the row takes the default's remote
        // flag and gets a default suffix on the model line, before the toggle is checked from the
        // item's flag.
        if (Objects.equals(item.getDeviceId(), this.fragment.getSelectedPrinter() != null ? this.fragment.getSelectedPrinter().getDeviceId() : null)) {
            PrinterInfo selected = this.fragment.getSelectedPrinter();
            item.setRemoteData(selected.getRemoteData());
            title = "型号:" + title + "(默认)";
        } else {
            title = "型号:" + title;
        }

        nameText.setText((CharSequence) title);
        // Checking the toggle fires the listener added in the constructor, which writes the same
        // flag back to the item.
        this.remoteToggle.check(item.getRemoteData() ? R.id.systemStyle : R.id.bluetoothStyle);
        addressText.setText((CharSequence) ("编码:" + item.getDeviceId()));
        this.notesText.setText((CharSequence) ("备注:" + BillUtils.nullToEmpty(item.getNotes())));
        // The click listener is replaced on every bind so that it captures the item now shown in
        // this row.
        this.notesText.setOnClickListener((v) -> showNotesDialog(this.fragment, item, this, v));
        int statusCode = item.getStatusCode();
        String txt = "";
        // Status codes 0 to 8 and 99 map to labels. Any other value, such as the -1 used when no
        // status is known, leaves the label empty.
        switch (statusCode) {
            case 0:
                txt = "不存在";
                break;
            case 1:
                txt = "正常";
                break;
            case 2:
                txt = "缺纸";
                break;
            case 3:
                txt = "故障或开盖";
                break;
            case 4:
                txt = "离线";
                break;
            case 5:
                txt = "选择纸张错误";
                break;
            case 6:
                txt = "不属于此应用";
                break;
            case 7:
                txt = "未绑定";
                break;
            case 8:
                txt = "已绑定到其他商户";
                break;
            case 99:
                txt = "其他异常";
        }

        stateText.setText((CharSequence) txt);
        // The colour is set only for codes of 0 or more: code 1 uses the primary colour, and every
        // other such code uses the accent colour.
        if (item.getStatusCode() >= 0) {
            Context context = this.fragment.requireContext();
            stateText.setTextColor(ViewUtilsKt.getThemeColor(context, item.getStatusCode() == 1 ? R.color.colorPrimary : R.color.colorAccent));
        }
    }

    @Override
    public void bind(ListRecyclerAdapter adapter, int position, Object item) {
        this.bindPrinter(adapter, position, (PrinterInfo) item);
    }
}
