/*
 * Collects image entries for a ChartBuilder and gives each one a new cache file path. On build it
 * pads the list with one placeholder if fewer than the limit were added.
 */
package app.report;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ThumbBatch {
    private int count;
    @NonNull
    private final ChartBuilder builder;
    private final int limit;
    private final boolean isEditable;

    @NonNull
    public final ThumbBatch addThumb(@NonNull Object thumb) {
        Intrinsics.checkNotNullParameter(thumb, "thumb");
        List items = this.builder.getItems();
        File tempFile = TempFiles.getTempFile(this.builder.getContext());
        items.add(new ImageResource(thumb, tempFile, this.isEditable, null));
        ++this.count;
        return this;
    }

    // Appends one empty placeholder when fewer thumbs than the limit were added.
    @NonNull
    public final ChartBuilder build() {
        // With a limit of 3, two thumbs give a count of 2, so one placeholder is added; three
        // thumbs add none.
        if (this.count < this.limit) {
            this.addThumb((Object)TempFiles.getEmptyFile());
        }

        return this.builder;
    }

    public ThumbBatch(@NonNull ChartBuilder builder, int limit, boolean isEditable) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        this.builder = builder;
        this.limit = limit;
        this.isEditable = isEditable;
    }

}
