/*
 * Bottom sheet that scans codes with a camera view and hands each result to a caller-supplied
 * filter, optionally split by a regular expression read from preferences. The permission launcher
 * is registered in onAttach, and onViewCreated sets up the scanner and requests the camera
 * permission. Only a granted result connects the scanner to handleScanResult. A denial opens a
 * dialog that retries the request or opens the app's system settings. The dismiss listener must be
 * set before the dialog is created.
 */
package app.report;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.history.HistoryItem;
import app.history.ItemFilter;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.PrefsHelper;

import com.baijunty.scanner.ScannerView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fensatra.lite.R;

import org.jetbrains.annotations.NotNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanDialog extends BottomSheetDialogFragment {
    private String regex;
    private int regexGroup;
    private ScannerView scannerView;
    private ActivityResultLauncher<String> permissionLauncher;
    private ItemFilter resultListener;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Positive choice of the denial dialog. It asks again when the system says a rationale should
     * be shown; otherwise it opens the app details settings screen, since in that state the system
     * may not show the prompt again.
     */
    private void onPermissionSettingsClick(final DialogInterface dialog, final int which) {
        if (shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
            requestCameraPermission();
        } else {
            final Intent i = new Intent();
            i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            i.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
            startActivity(i);
        }
    }

    private void onPermissionDialogNegative(final DialogInterface dialog, final int which) {
        dismiss();
    }

    private void onCameraPermissionResult(final boolean isGranted) {
        if (!isGranted) {
            DialogUtils.showConfirmDialogOptional(requireContext(), getString(R.string.permissWarning), (dialog, which) -> onPermissionSettingsClick(dialog, which), (dialog, which) -> onPermissionDialogNegative(dialog, which), false);
        } else {
            scannerView.setResultFoundListener(result -> handleScanResult(result));
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registration happens here because activity result launchers must be registered before
        // the fragment is started. The callback receives whether the camera permission was
        // granted.
        permissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> onCameraPermissionResult(result));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change such as rotation closes the sheet instead of rebuilding the
        // scanner.
        dismiss();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scannerView = view.findViewById(R.id.scannerView);
        scannerView.bindToLifecycle(getLifecycle());
        // Defaults apply when no preference exists. The pattern \S+ with group 0 splits text into
        // runs of non-whitespace, so "A1 B2" yields the items "A1" and "B2".
        regex = (String) PrefsHelper.get(requireContext(), "preferences_process_scan_result_regex", "\\S+");
        regexGroup = AppUtils.toInt(PrefsHelper.get(requireContext(), "preferences_process_scan_result_regex_group", "0"));
        requestCameraPermission();
    }

    // With a configured regex, every match is passed on separately; all must be accepted.
    protected boolean handleScanResult(@NotNull HistoryItem result) {
        // Blank text is reported as handled without reaching the listener. With no listener, the
        // result is reported as not accepted.
        if (TextUtils.isEmpty(result.getText().trim())) {
            return true;
        }
        if (resultListener == null) {
            return false;
        }
        boolean ret = true;
        String text = result.getText();
        if (!regex.isEmpty()) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);
            // Because &= does not short-circuit, every later match still reaches the listener
            // after one is rejected, and no match at all leaves the result true. regexGroup must
            // exist in the pattern or Matcher.group throws.
            while (matcher.find()) {
                ret &= resultListener.accept(new HistoryItem(matcher.group(regexGroup), result.getFormat(), result.getTimestamp()));
            }
        } else {
            return resultListener.accept(result);
        }
        return ret;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The dismiss listener is read only here, so setOnDismissListener must be called before
        // the dialog is created.
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }

    private void requestCameraPermission() {
        permissionLauncher.launch("android.permission.CAMERA");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.camera_capture, container, false);
    }


    /**
     * Needs scannerView, which is assigned in onViewCreated.
     */
    public void startScanning() {
        scannerView.startScanning();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setResultListener(ItemFilter resultListener) {
        this.resultListener = resultListener;
    }
}
