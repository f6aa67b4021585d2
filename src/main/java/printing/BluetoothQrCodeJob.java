/*
 * Prints an order number on the Bluetooth printer at a given address, using layout settings read
 * from a stored JSON string. open wraps the bundle in BillData and loads a preference string under
 * a key built from the bill's order type id. From that JSON it reads printNum, blankNum,
 * headerBlankNum and printType, falling back to defaults. It feeds these to a PrintBuilder and
 * then builds with a null writer. observe delegates to the shared collectWithContext flow helper.
 */
package printing;

import android.content.Context;
import android.os.Bundle;

import flow.FlowWarp;

import app.util.PrefsHelper;

import app.bill.BillData;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

import printer.PrintBuilder;
import printer.TaskBuilder;

import core.BluetoothPrintTask.PaperType;

import app.order.JsonUtils;

public final class BluetoothQrCodeJob implements Printer {

    public static final Companion Companion = new Companion(null);
    public static final String TAG;

    private final Context context;
    private final String address;

    public BluetoothQrCodeJob(@NotNull Context context, @NotNull String address) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(address, "address");
        this.context = context;
        this.address = address;
    }

    @Nullable
    @Override
    public Object open(@NotNull Bundle data, @NotNull Continuation completion) {
        int printType = 0;
        int printNum = 1;
        int blankNum = 3;
        int headerBlankNum = 1;

        final BillData bill = new BillData(data);
        // Concatenation appends the literal text "false". For example, order type id 5 gives the
        // key "printJson5false".
        final String unionId = "printJson" + bill.getOrdertypeid() + false ;
        final String contents = (String)PrefsHelper.getString(context,unionId,"");
        // An empty or malformed string makes new JSONObject throw JSONException, so all four
        // defaults stay: printNum 1, blankNum 3, headerBlankNum 1 and printType 0.
        try {
            JSONObject json = new JSONObject(contents);
            printNum = JsonUtils.getInt(json, "printNum", printNum);
            blankNum = JsonUtils.getInt(json, "blankNum", blankNum);
            headerBlankNum = JsonUtils.getInt(json, "headerBlankNum", headerBlankNum);
            printType = JsonUtils.getInt(json, "printType");
        } catch (JSONException e) {
            // missing or invalid settings keep the defaults
        }
        PrintBuilder builder = new PrintBuilder(address);
        // printType indexes PaperType.values(). A value outside 0 to length - 1 throws
        // ArrayIndexOutOfBoundsException.
        builder.setType(PaperType.values()[printType]);
        builder.setIndent(printNum);
        // The output order is headerBlankNum spaces, then the order number, then blankNum spaces.
        builder.appendSpaces(headerBlankNum);
        builder.addText(bill.getOrderno());
        builder.appendSpaces(blankNum);

        return builder.build(null);
    }

    public static final String access$getTAG$cp() {
        return TAG;
    }

    @Override
    public FlowWarp observe(Context context, Bundle bundle) {
        return Printer.PrinterFlows.Companion.collectWithContext(this, context, bundle);
    }

    static {
        String canonicalName = BluetoothQrCodeJob.class.getCanonicalName();
        TAG = canonicalName != null ? canonicalName : "BluetoothQRCodeBuilder";
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final String getTag() {
            return BluetoothQrCodeJob.access$getTAG$cp();
        }

        private Companion() {
        }

    }
}
