/*
 * Error callback for DownloadDialogFragment: when a download fails it shows a message dialog in
 * the adapter's context and prints the stack trace.
 */
package app.report;

import app.util.DialogUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DownloadErrorHandler extends Lambda implements Function1 {
    final AttachmentListAdapter adapter;

    /**
     * Kotlin Function1 entry point: casts its argument to Throwable and returns Unit.
     */
    public Object invoke(Object o) {
        invoke((Throwable) o);
        return Unit.INSTANCE;
    }

    public final void invoke(Throwable it) {
                DialogUtils.showMessageDialog(AttachmentListAdapter.getContext(this.adapter), "下载失败，请联系管理员检查文件是否存在或手机服务器与分销服务器同属同一机器", null);
                it.printStackTrace();
    }

    DownloadErrorHandler( AttachmentListAdapter adapter) {
        super(1);
        this.adapter = adapter;
    }
}
