/*
 * Connects a lifecycle to hardware scanner broadcasts. The instance adds itself as an observer
 * when constructed, registers a lazily created ScanResultReceiver on every resume, and unregisters
 * it on pause and destroy. Scanned text is split by a regex and group taken from preferences, then
 * published through scanResults. lastAction is state shared with the receiver, which writes it to
 * lock onto the first scanner action that delivers data.
 */
package model;

import android.content.Context;
import android.content.IntentFilter;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.PrefsHelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

public final class ScannerObserver implements DefaultLifecycleObserver {
    private final Context context;
    private final Lifecycle lifecycle;
    final private MutableLiveData scanResults = new MutableLiveData();
    private final Lazy receiverLazy;
    private final String resultRegex;
    private final int regexGroup;
    private String lastAction = "";

    public ScannerObserver(final Context context, final Lifecycle lifecycle) {
        this.context = context;
        this.lifecycle = lifecycle;
        // The default \S+ splits the text into whitespace-free tokens: "AB12 CD34" with group 0
        // gives ["AB12", "CD34"].
        resultRegex = (String) PrefsHelper.getPref(context, "preferences_process_scan_result_regex", "\\S+");
        // The group must exist in the regex, otherwise Matcher.group throws
        // IndexOutOfBoundsException during parsing.
        regexGroup = AppUtils.toInt(PrefsHelper.getPref(context, "preferences_process_scan_result_regex_group", "0"));
        // The lazy wrapper means every register and unregister call uses one receiver instance.
        receiverLazy = LazyKt.lazy(() -> new ScanResultReceiver(this));
        // This is done last because adding an observer immediately replays callbacks up to the
        // current state; if the lifecycle is already resumed, onResume runs here and needs the
        // fields above.
        lifecycle.addObserver(this);
    }

    @Override
    public void onDestroy(final LifecycleOwner owner) {
        // If onPause already unregistered the receiver, this second call throws
        // IllegalArgumentException, which is swallowed.
        try {
            contextOf(this).unregisterReceiver(getReceiver());
        } catch (Throwable e) {
            // 忽略注销失败
        }
    }

    @Override
    public void onResume(final LifecycleOwner owner) {
        // The filter is rebuilt and re-registered on every resume, balanced by the unregister in
        // onPause.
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
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }
    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }
    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }
    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
        try {
            contextOf(this).unregisterReceiver(getReceiver());
        } catch (Throwable e) {
            // 忽略注销失败
        }
    }

    public static final Context contextOf(final ScannerObserver instance) {
        return instance.context;
    }
    public static final Lifecycle lifecycleOf(final ScannerObserver instance) {
        return instance.lifecycle;
    }
    /**
     * Static bridge that lets the receiver reach the private parseResult.
     */
    public static final List<String> parseResultOf(final ScannerObserver instance, final String text) {
        return instance.parseResult(text);
    }
    final private List<String> parseResult(final String text) {
        // An empty regex preference skips matching and returns the whole text as one item.
        if (resultRegex.length() > 0) {
            // The pattern is compiled on each call, so an invalid regex preference throws
            // PatternSyntaxException here. toList drains all matches eagerly.
            final List<String> matches = CollectionsKt.toList(findAll(Pattern.compile(resultRegex).matcher(text), regexGroup));
            // The empty list is still returned, so the receiver posts nothing for this scan.
            if (matches.isEmpty()) {
                DialogUtils.showToast(context, "不符合设置正则表达式");
            }
            return matches;
        }
        else {
            return CollectionsKt.listOf(text);
        }
    }
    private Iterable<String> findAll(final Matcher matcher, final int group) {
        return new MatchIterable(matcher, group);
    }
    /**
     * The first call creates the receiver; later calls return the same instance.
     */
    private ScanResultReceiver getReceiver() {
        return (ScanResultReceiver) receiverLazy.getValue();
    }
    /**
     * An empty string means no action is locked; the receiver only writes it while empty, so the
     * lock lasts for this observer's lifetime.
     */
    public final String getLastAction() {
        return this.lastAction;
    }
    public final void setLastAction(final String value) {
        final String item = value;
        lastAction = item;
    }
    public final MutableLiveData getScanResults() {
        return scanResults;
    }
}
