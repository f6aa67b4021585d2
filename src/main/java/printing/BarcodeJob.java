/*
 * Builds a print job of Code 128 barcodes for the printer at a given address. open reads a boolean
 * array "choice" from the bundle. For each true entry it adds a barcode from the bundle string
 * stored under the key at the same position in its three-entry key list. It then returns the
 * result of building with a ReceiptWriter over the builder's rows, a fixed paper type and the
 * platform default charset. observe passes the job to the shared collectWithContext flow helper.
 */
package printing;

import android.content.Context;
import android.os.Bundle;

import flow.FlowWarp;

import java.nio.charset.Charset;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import printer.BarcodeFormat;
import printer.PrintBuilder;
import printer.TaskBuilder;

import core.BluetoothPrintTask.PaperType;

public final class BarcodeJob implements Printer {

    public static final Companion Companion = new Companion(null);

    public static final String TAG;

    private final String address;

    public BarcodeJob(@NotNull String address) {
        Intrinsics.checkNotNullParameter(address, "address");
        this.address = address;
    }

    @Nullable
    @Override
    public Object open(@NotNull Bundle bundle, @NotNull Continuation continuation) {
        String[] keys = new String[]{"条码", "辅助单位1条码", "辅助单位2条码"};
        PrintBuilder builder = new PrintBuilder(this.address);
        // With no "choice" array the loop is skipped and no barcode is added.
        boolean[] arr = bundle.getBooleanArray("choice");
        if(arr!=null){
            int idx = 0;
            for (boolean item : arr){
                // Entry i of choice selects keys[i]. A true entry past index 2 throws
                // ArrayIndexOutOfBoundsException, while false entries never touch keys.
                if(item){
                    // A missing key gives an empty string, which is still added as a barcode.
                    String data = bundle.getString(keys[idx],"");
                    Intrinsics.checkNotNullExpressionValue(data, "data.getString(keys[index],\"\")");
                    // Width and height are both -1. In ReceiptWriter.printBarcode a negative
                    // height falls back to 96.
                    builder.addBarcode(data,BarcodeFormat.Code128,-1,-1);
                }
                idx++;
            }
        }

        // Uses the paper type at index 1 of PaperType.values(), which depends on the enum's
        // declaration order.
        final PaperType type = PaperType.values()[1];
        final Charset charset = Charset.defaultCharset();
        Intrinsics.checkNotNullExpressionValue(charset, "defaultCharset()");
        // The rows are read after the loop, so they include every barcode added above.
        final List rows = builder.getRows();
        return builder.build(new ReceiptWriter(type, charset, rows));
    }

    /**
     * Static accessor through which Companion.getTag reads TAG.
     */
    public static final String access$getTAG$cp() {
        return TAG;
    }

    @Override
    public FlowWarp observe(Context context, Bundle bundle) {
        return Printer.PrinterFlows.Companion.collectWithContext(this, context, bundle);
    }

    static {
        // A top-level named class always has a canonical name, so this check passes.
        String canonicalName = BarcodeJob.class.getCanonicalName();
        Intrinsics.checkNotNull(canonicalName);
        TAG = canonicalName;
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final String getTag() {
            return BarcodeJob.access$getTAG$cp();
        }

        private Companion() {
        }

    }
}
