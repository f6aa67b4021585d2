/*
 * Shows each attachment row of the choose-list dialog and opens the attachment when its button
 * cell is tapped. bindItem fills one cell per head except the last from the row map, makes the
 * last head's cell a "查看" button, and hides the holder's extra cells. openAttachment maps the
 * attachment's bare name to a file under the external cache folder, or the public downloads folder
 * when that is unavailable. It opens the file if it exists; otherwise a DownloadDialogFragment
 * fetches it through GetFileData.api and reports failures through DownloadErrorHandler.
 */
package app.report;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;

import adapter.BaseDetailAdapter;

import app.util.BillUtils;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import kotlin.ranges.RangesKt;

public final class AttachmentListAdapter extends BaseDetailAdapter {
    final ChooseListFragment chooseListFragment;


    /**
     * Row taps do nothing; an attachment opens only from the button cell bound in bindItem.
     */
    public void onRowSelected(int position) {
    }

    /**
     * Both paths are made canonical, so ".." segments are resolved before the prefix check. The
     * separator is appended so that "/cache/abc" does not count as inside "/cache/ab". An
     * IOException while resolving either path gives false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static final void openAttachment(Map item,
                                             AttachmentListAdapter adapter, ChooseListFragment chooseListFragment, View it) {
            DownloadDialogFragment downloadDialogFragment =new DownloadDialogFragment();
            String attachmentName = (String)item.get("附件名称");
        if (attachmentName == null) {
            attachmentName = "";
        }
        // Keeps only the last path component, so a stored name such as "a/b.pdf" becomes "b.pdf"
        // and the file sits directly in baseDir.
        attachmentName = new File(attachmentName).getName();
        Context context = adapter.context2;
            File file;
            File baseDir;
        // prefer the app's external cache, fall back to the public downloads folder
        if( (context!=null?context.getExternalCacheDir():null) != null) {
                baseDir=chooseListFragment.requireContext().getExternalCacheDir();
            }else {
                baseDir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }
            file=new File(baseDir, attachmentName);
            // Returns without any message when the resolved file would lie outside baseDir.
            if (!isInsideDir(baseDir, file)) {
                return;
            }
            // A file already on disk is opened as is and not downloaded again.
            if (file.exists()) {
                downloadDialogFragment.getOnOpen().invoke(file, adapter.context2);
            } else {
                Bundle args = new Bundle();
                args.putString("title", "正在下载附件" + attachmentName);
                String callUrl = BillUtils.buildCallUrl("GetFileData.api", 0);
                String fliePath = (String)item.get("文件路径");
                // The stored "文件路径" value goes through encodeForSql before it is appended as the
                // Param value of the call URL.
                fliePath=BillUtils.encodeForSql(fliePath);
                String url = callUrl + "&Param="+ fliePath;
                // The dialog writes to this path, which is the same file that the exists check
                // finds on the next tap.
                args.putString("path", file.getAbsolutePath());
                args.putString("url",url);
                downloadDialogFragment.setArguments(args);
                downloadDialogFragment.setOnError(new DownloadErrorHandler(adapter));
                downloadDialogFragment.show(chooseListFragment.getChildFragmentManager(),attachmentName);
            }
    }

    public void bindItem(RowHolder viewHolder, int position) {
            final Map item = (Map)this.getItem(position);
            if (item == null) {
                return;
            }
            // until excludes its end, so with 4 heads columns 0, 1 and 2 get text and column 3 is
            // left for the button.
            Iterable headRange = RangesKt.until(0, ChooseListFragment.getHeads(this.chooseListFragment).length - 1);
            final ChooseListFragment fragment=this.chooseListFragment;
            Iterator headIterator = headRange.iterator();

            while(headIterator.hasNext()) {
                int column = ((IntIterator)headIterator).nextInt();
                TextView cell = viewHolder.cells[column];
                // String.valueOf makes a missing key show as the text "null".
                String value = String.valueOf(item.get(ChooseListFragment.getHeads(fragment)[column]));
                cell.setText(value);
            }

            // the last head column holds the button that opens the attachment
            TextView viewButton = viewHolder.cells[ArraysKt.getLastIndex(ChooseListFragment.getHeads(this.chooseListFragment))];
            viewButton.setText("查看");
                final AttachmentListAdapter finalAdapter = this;
                viewButton.setOnClickListener((View.OnClickListener) (v) -> {
                    openAttachment(item,finalAdapter,fragment,v);
                });
                // Cells from the head count up to the holder's cell count are hidden; with 4 heads
                // and 6 cells, cells 4 and 5 are set GONE.
                Iterable restRange = RangesKt.until(ChooseListFragment.getHeads(this.chooseListFragment).length, viewHolder.cells.length);
                ArrayList unusedCells = new ArrayList(CollectionsKt.collectionSizeOrDefault(restRange, 10));
                Iterator restIterator = restRange.iterator();
                while (restIterator.hasNext()) {
                        int column = ((IntIterator)restIterator).nextInt();
                        unusedCells.add(viewHolder.cells[column]);
                }

            Iterator cellIterator = unusedCells.iterator();

            while(cellIterator.hasNext()) {
                TextView cell = (TextView)cellIterator.next();
                cell.setVisibility(View.GONE);
            }
    }

    AttachmentListAdapter(ChooseListFragment chooseListFragment,  Context context) {
        super(context);
        this.chooseListFragment = chooseListFragment;
    }

    /**
     * Static accessor for context2, used by DownloadErrorHandler to show its dialog.
     */
    public static final Context getContext(AttachmentListAdapter adapter) {
        return adapter.context2;
    }
}
