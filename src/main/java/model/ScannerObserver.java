package model;

import a6.o_2;

import android.content.Context;
import android.content.IntentFilter;

import androidx.lifecycle.c_2;
import androidx.lifecycle.d_2;
import androidx.lifecycle.i_2;
import androidx.lifecycle.p_2;
import androidx.lifecycle.w_2;

import app.util.AppUtils;
import util.DialogUtils;
import app.util.PrefsHelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import z5.e_2;

public final class ScannerObserver implements d_2 {
    private final Context context;
    private final i_2 lifecycle;
    final private w_2 scanResults = new w_2();
    private final z5.d_2 receiverLazy;
    private final String resultRegex;
    private final int regexGroup;
    private String lastAction = "";

    public ScannerObserver(final Context context, final i_2 lifecycle) {
        this.context = context;
        this.lifecycle = lifecycle;
        resultRegex = (String) PrefsHelper.getPref(context, "preferences_process_scan_result_regex", "\\S+");
        regexGroup = AppUtils.toInt(PrefsHelper.getPref(context, "preferences_process_scan_result_regex_group", "0"));
        receiverLazy = e_2.ʻ(() -> new ScanResultReceiver(this));
        lifecycle.ʻ(this);
    }

    @Override
    public void onDestroy(final p_2 owner) {
        try {
            contextOf(this).unregisterReceiver(getReceiver());
        } catch (Throwable e) {
            // 忽略注销失败
        }
    }

    @Override
    public void ʻ(final p_2 owner) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.server.scannerservice.broadcast");
        filter.addAction("urovo.rcv.message");
        filter.addAction("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED");
        filter.addAction("com.rscja.android.DATA_RESULT");
        filter.addAction("scan.rcv.message");

        filter.addAction("nlscan.action.SCANNER_RESULT");
        filter.addAction("android.scanner.scan");
        filter.addAction("android.senraise.scan");
        filter.addAction("android.scanservice.action.UPLOAD_BARCODE_DATA");
        filter.addAction("android.intent.action.SCANRESULT");
        contextOf(this).registerReceiver(getReceiver(), filter);
    }
    @Override
    public void onStart(p_2 owner) {
        c_2.ʿ(this, owner);
    }
    @Override
    public void onStop(p_2 owner) {
        c_2.ˆ(this, owner);
    }
    @Override
    public void ʼ(p_2 owner) {
        c_2.ʻ(this, owner);
    }
    @Override
    public void ʿ(p_2 owner) {
        c_2.ʽ(this, owner);
    }

    public static final Context contextOf(final ScannerObserver instance) {
        return instance.context;
    }
    public static final i_2 lifecycleOf(final ScannerObserver instance) {
        return instance.lifecycle;
    }
    public static final List<String> parseResultOf(final ScannerObserver instance, final String text) {
        return instance.parseResult(text);
    }
    final private List<String> parseResult(final String text) {
        if (resultRegex.length() > 0) {
            final List<String> matches = o_2.ʻᵎ(findAll(Pattern.compile(resultRegex).matcher(text), regexGroup));
            if (matches.isEmpty()) {
                DialogUtils.showToast(context, "不符合设置正则表达式");
            }
            return matches;
        }
        else {
            return o_2.ʾ(text);
        }
    }
    private Iterable<String> findAll(final Matcher matcher, final int group) {
        return new MatchIterable(matcher, group);
    }
    private ScanResultReceiver getReceiver() {
        return (ScanResultReceiver) receiverLazy.getValue();
    }
    public final String getLastAction() {
        return this.lastAction;
    }
    public final void setLastAction(final String value) {
        final String item = value;
        lastAction = item;
    }
    public final w_2 getScanResults() {
        return scanResults;
    }
}
