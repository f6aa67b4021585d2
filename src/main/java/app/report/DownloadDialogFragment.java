/*
 * Downloads the "url" argument into the file at the "path" argument while a dialog shows
 * percentage progress, then opens the file or reports the failure. onCreate fixes the target file,
 * and onViewCreated starts the download. startDownload wraps downloadFile in a flow that emits
 * percentages and subscribes with the fragment lifecycle. It routes values to updateProgress,
 * errors to handleError and completion to openDownloadedFile. onError and onOpen are replaceable
 * callbacks; by default they show a toast or open a chooser.
 */
package app.report;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import app.util.DialogUtils;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;

import flow.FlowConsume;
import flow.FlowWarp;
import flow.Supplier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.math.MathKt;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.Flow;

/**
 * 下载框,支持自动启动下载,显示文件下载进度
 */
public final class DownloadDialogFragment extends DialogFragment {

    private File file;
    /**
     * Default error callback: a toast plus a stack trace. handleError dismisses the dialog after
     * calling whichever callback is set.
     */
    private Function1 onError = new Function1<Throwable, Unit>() {
        @Override
        public Unit invoke(Throwable it) {
            DialogUtils.showToast(getActivity(), "下载失败，请检查后重试");
            it.printStackTrace();
            return Unit.INSTANCE;
        }
    };
    private Function2 onOpen = FileOpener.INSTANCE;

    // 文件打开操作, 默认用Chooser打开文件
    final static class FileOpener extends Lambda implements Function2 {
        public static final FileOpener INSTANCE = new FileOpener();

        FileOpener() {
            super(2);
        }

        public final void openWithChooser(File it, Context context) {
            // 使用chooser打开下载文件
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Only a BaseActivity context supplies a Uri through getFileUri; any other context
            // leaves the data null and sets only the type. The MIME type comes from the file
            // extension, and an unknown extension gives a null type.
            intent
                .setDataAndType(
                    (context instanceof BaseActivity ? ((BaseActivity) context) : null) instanceof BaseActivity
                        ? ((BaseActivity) context).getFileUri(it)
                        : null,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilesKt.getExtension(it))
                );
            // NEW_TASK allows starting from a non-activity context. The read-permission flag lets
            // the chosen app read the Uri.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Intent chooser = Intent.createChooser(intent, "请选择关联应用打开");
            if (chooser != null) {
                context.startActivity(chooser);
            }
        }

        @Override
        public Object invoke(Object file, Object context) {
            this.openWithChooser((File) file, (Context) context);
            return Unit.INSTANCE;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The target file is fixed here, before any view exists, so downloadFile later writes to
        // this path.
        file = new File(requireArguments().getString("path", ""));
        setStyle(DialogFragment.STYLE_NORMAL, R.style.NoTitleDialogTheme);
    }

    @Override
    public View onCreateView(
         LayoutInflater inflater
        ,  ViewGroup container
        , Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.dialog_processbar, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = this.requireDialog().getWindow();
        if (window != null) {
            BaseBundle arguments = getArguments();
            window.setTitle(arguments != null ? arguments.getString("title", "") : null);
        }

        window = this.requireDialog().getWindow();
        if (window != null) {
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            window.setLayout(-1, -2);
        }

    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A maximum of 100 matches the percentages emitted by downloadFile.
        this.getProgressBar().setMax(100);

        final BaseBundle arguments = this.getArguments();
        // Without arguments no download starts and the dialog stays open.
        if (arguments == null) {
            return;
        }

        final BaseBundle args = arguments;
        String url = args.getString("url", "");
        this.startDownload(url);
    }


    private void startDownload(String url) {

        // The flow emits the single URL, which concatMap replaces with the download flow.
        // subscribe gets the fragment lifecycle plus one callback each for progress values, an
        // error and completion.
        FlowWarp.Companion.just(url).concatMap(u -> createDownloadFlow(this, u)).observeOn(Dispatchers.getIO())
                .subscribe(this.getLifecycle(),
                        (FlowConsume<Integer>) integer -> updateProgress(this, integer),
                        (FlowConsume<Throwable>) throwable -> handleError(this, throwable),
                        () -> openDownloadedFile(this));
    }


    private final ProgressBar getProgressBar() {
        View view = this.requireView();
        view = view.findViewById(R.id.process);
        return (ProgressBar) view;
    }

    private static final Flow<Integer> createDownloadFlow(DownloadDialogFragment this$0, String it) {
        return FlowWarp.Companion.<Integer>create(supplier -> downloadFile(this$0, it, supplier));
    }

    private static final Unit downloadFile(DownloadDialogFragment this$0, String url, Supplier supplier) throws FileNotFoundException {
        // Emitting 0 first resets the bar before the connection is made.
        supplier.supply( 0);

        // The output file is opened outside the try. A FileNotFoundException here is therefore
        // thrown out of downloadFile rather than passed to supplier.error.
        FileOutputStream outputStream = new FileOutputStream(this$0.file);
        Throwable failure = null;
        InputStream inputStreamImpl = null;

        try {
            URL downloadUrl = new URL(new java.net.URI(url).toASCIIString()); // the book name in UID is not escaped
            URLConnection urlConnection = downloadUrl.openConnection();
            // Connect timeout is 8 s and read timeout is 180 s.
            urlConnection.setConnectTimeout( 8000);
            urlConnection.setReadTimeout( 180000);
            urlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            urlConnection.setRequestProperty("connection", "Keep-Alive");
            urlConnection.setRequestProperty("Charsert", "UTF-8");
            urlConnection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8,ja;q=0.6,en;q=0.4,zh-TW;q=0.2");
            urlConnection.setRequestProperty("device", "android");
            // getContentLength returns -1 when the length is unknown. Every percent then comes out
            // negative, is filtered below, and the bar stays at 0.
            int total = urlConnection.getContentLength();
            inputStreamImpl = urlConnection.getInputStream();
            int len;
            byte[] buffer = new byte[1024];

            int percent;
            int progress = 0;
            int lastProgress = 0;
            for (; (len = inputStreamImpl.read(buffer)) >= 0; ) {

                outputStream.write(buffer, 0, len);
                progress += len;
                // Example: with total 2048, the first 1024-byte read gives round(1024 * 100 /
                // 2048) = 50.
                percent = MathKt.roundToInt((float) progress * 100 / total);
                // Only a changed, non-negative percentage is emitted, so each value is sent at
                // most once in a row.
                if (percent != lastProgress && percent >= 0) {
                    supplier.supply( percent);
                    lastProgress = percent;
                }
            }

            outputStream.flush();
            outputStream.close();
            inputStreamImpl.close();
        } catch (Throwable e) {
            // Any Throwable from connecting, reading or writing is captured here so the single
            // cleanup block below handles it.
            failure = e;
        }

        // On failure, both streams are closed quietly, the partial file is deleted and the error
        // is emitted. Otherwise complete is sent, which leads to openDownloadedFile.
        if (failure != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            if (inputStreamImpl != null) {
                try {
                    inputStreamImpl.close();
                } catch (IOException ignored) {
                }
            }
            File downloaded = this$0.file;
            downloaded.delete();
            supplier.error( failure);
        } else {
            supplier.complete();
        }
        return Unit.INSTANCE;
    }

    private static final void updateProgress( DownloadDialogFragment this$0, Integer it) {
        this$0.getProgressBar().setProgress(it);
    }

    private static final void handleError( DownloadDialogFragment this$0, Throwable it) {
        this$0.onError.invoke(it);
        this$0.dismiss();
    }

    /**
     * If the fragment has no context, the file is not opened and the dialog is not dismissed.
     */
    private static final void openDownloadedFile( DownloadDialogFragment this$0) {
        Context context = this$0.getContext();
        if (context != null) {
            Function2 openAction = this$0.onOpen;
            File downloaded = this$0.file;
            openAction.invoke(downloaded, context);
            this$0.dismiss();
        }

    }

    /**
     * These setters replace the callbacks read by handleError and openDownloadedFile. A change
     * only has effect if it is made before the download ends.
     */
    public final void setOnError( Function1 onError) {
        this.onError = onError;
    }

    public final void setOnOpen( Function2 onOpen) {
        this.onOpen = onOpen;
    }

    public final Function2 getOnOpen() {
        return onOpen;
    }

    @Override
    public Dialog getDialog() {
        // Each fetch of the dialog re-applies the same "title" argument that onStart sets on the
        // window.
        Dialog dialog = super.getDialog();
        if (dialog != null) {
            BaseBundle arguments = this.getArguments();
            dialog.setTitle(arguments != null ? arguments.getString("title", "") : null);
        }

        return dialog;
    }
}
