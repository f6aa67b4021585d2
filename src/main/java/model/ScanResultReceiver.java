/*
 * Receives barcode broadcasts under many intent actions and pulls the scanned text from the extra
 * each action uses. Every item that parseResultOf returns is pushed into the observer's
 * scanResults. Broadcasts are dropped unless the observer's lifecycle is at least RESUMED. The
 * first action that gets through is stored as lastAction, and from then on only broadcasts with
 * that same action are handled, so a device sending several of these actions delivers each scan
 * once.
 */
package model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import app.util.BillUtils;
import app.util.DialogUtils;

import com.fensatra.t1fxzyb.activity.BaseActivity;

import java.nio.charset.StandardCharsets;

public final class ScanResultReceiver extends BroadcastReceiver {
    final ScannerObserver scanner;

    ScanResultReceiver(final ScannerObserver scanner) {
        this.scanner = scanner;
    }
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Bundle b = intent.getExtras();

        if (null == b) return;
        // This check applies alongside the unregistration in onPause, so nothing is pushed while
        // the screen is not resumed.
        if (!(ScannerObserver.lifecycleOf(scanner).getCurrentState().isAtLeast(Lifecycle.State.RESUMED))) return;
        // nullToEmpty lets a null action match no case, so the later direct getAction calls inside
        // the cases never see null.
        switch (BillUtils.nullToEmpty(intent.getAction())) {
            case "android.senraise.scan":
            case "android.scanner.scan":
                // Passes when no action is locked yet or when this is the locked one. For example,
                // with lastAction empty, "android.scanner.scan" is processed and locked, and a
                // later "scan.rcv.message" is skipped.
                if (!((scanner.getLastAction().length() == 0) || intent.getAction().equals(scanner.getLastAction()))) break;
                // setValue notifies active observers synchronously, so each parsed item reaches
                // them before the next one replaces it.
                for (String it : ScannerObserver.parseResultOf(scanner, b.getString("result", ""))) {
                    scanner.getScanResults().setValue(it);
                }
                if (scanner.getLastAction().length() == 0) scanner.setLastAction(intent.getAction());
                break;
            case "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED":
            case "com.rscja.android.DATA_RESULT":
                if (!((scanner.getLastAction().length() == 0) || intent.getAction().equals(scanner.getLastAction()))) break;
                for (String it : ScannerObserver.parseResultOf(scanner, b.getString("data", ""))) {
                    scanner.getScanResults().setValue(it);
                }
                if (scanner.getLastAction().length() == 0) scanner.setLastAction(intent.getAction());
                break;
            case "scan.rcv.message":
            case "urovo.rcv.message":
                if (!((scanner.getLastAction().length() == 0) || intent.getAction().equals(scanner.getLastAction()))) break;
                // The bytes come with a separate length extra, and only that many leading bytes
                // are decoded as UTF-8.
                final byte[] barcode = b.getByteArray("barocode");
                if (null == barcode) return;
                // A missing length gives 0, hence an empty string; with the default regex that
                // produces no matches and a toast. The length must not exceed the array size, or
                // the String constructor throws.
                int barocodelen = b.getInt("length", 0);
                String text = new String(barcode, 0, barocodelen, StandardCharsets.UTF_8);
                for (String it : ScannerObserver.parseResultOf(scanner, text)) {
                    scanner.getScanResults().setValue(it);
                }
                if (scanner.getLastAction().length() == 0) scanner.setLastAction(intent.getAction());
                break;
            case "com.android.server.scannerservice.broadcast":
            case "android.scanservice.action.UPLOAD_BARCODE_DATA":
                if (!((scanner.getLastAction().length() == 0) || intent.getAction().equals(scanner.getLastAction()))) break;
                // The unbraced if governs the for loop. Only the first action goes through regex
                // parsing; the other posts the trimmed "barcode" extra as a single value,
                // bypassing the regex and its toast.
                if (intent.getAction().equals("com.android.server.scannerservice.broadcast"))
                for (String it : ScannerObserver.parseResultOf(scanner, b.getString("scannerdata", ""))) {
                    scanner.getScanResults().setValue(it);
                }
                else {
                    scanner.getScanResults().setValue(b.getString("barcode", "").trim());
                }
                if (scanner.getLastAction().length() == 0) scanner.setLastAction(intent.getAction());
                break;
            case "nlscan.action.SCANNER_RESULT":
                if (!((scanner.getLastAction().length() == 0) || intent.getAction().equals(scanner.getLastAction()))) break;
                String code = intent.getStringExtra("SCAN_BARCODE1");
                String status = intent.getStringExtra("SCAN_STATE");
                // A scan counts only with status "ok" and a code present. Otherwise the status
                // text, which may be null, is shown as a toast.
                if ("ok".equals(status) && null != code) {
                    final Context c = ScannerObserver.contextOf(scanner);
                    // Focus is cleared and the keyboard hidden before results are pushed when the
                    // context is a BaseActivity.
                    if (c instanceof BaseActivity) {
                        ((BaseActivity) c).clearFocusAndHideKeyboard();
                    }
                    for (String it : ScannerObserver.parseResultOf(scanner, code)) {
                        scanner.getScanResults().setValue(it);
                    }
                } else {
                    DialogUtils.showToast(ScannerObserver.contextOf(scanner), status);
                }
                // The action is locked even when the status was not "ok".
                if (scanner.getLastAction().length() == 0) scanner.setLastAction(intent.getAction());
                break;
            case "android.intent.action.SCANRESULT":
                if ((scanner.getLastAction().length() == 0) || intent.getAction().equals(scanner.getLastAction())) {
                    final String it = intent.getStringExtra("value");
                    // A missing "value" extra returns before the lock step, so this action is not
                    // locked by an empty broadcast.
                    if (null == it) return;
                    for (String it2 : (ScannerObserver.parseResultOf(scanner, it))) {
                        scanner.getScanResults().setValue(it2);
                    }
                } else break;
                if (scanner.getLastAction().length() == 0) scanner.setLastAction(intent.getAction());
                break;
        }
    }
}
