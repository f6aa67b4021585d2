/*
 * Immutable value holding a thumbnail object, an image file, an editable flag and an optional
 * pixel size; the base class receives the thumbnail and null. `equals`, `hashCode` and `toString`
 * cover all four fields. Copy helpers build a new instance with some fields replaced.
 */
package app.report;

import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Objects;

public final class ImageResource extends ResourceBase {
    private final Object thumb;
    private final File file;
    private final boolean editAble;
    @Nullable
    private final Point size;

    @NonNull
    public final Object getThumb() {
        return this.thumb;
    }

    @NonNull
    public final File getFile() {
        return this.file;
    }

    public final boolean isEditAble() {
        return this.editAble;
    }

    /**
     * Bit 4 of `mask` forces `editAble` to true and bit 8 forces `size` to null, ignoring the
     * passed values; other bits are unused here.
     */
    public ImageResource(Object thumb, File file, boolean editAble, @Nullable Point size, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(thumb, file, (mask & 4) != 0 ? true : editAble, (mask & 8) != 0 ? null : size);
    }

    // Default-argument form for Kotlin callers: editable, no size.
    public ImageResource(Object thumb, File file) {
        this(thumb, file, true, null);
    }

    public ImageResource(Object thumb, File file, boolean editAble, @Nullable Point size) {
        super(thumb, null);
        this.thumb = thumb;
        this.file = file;
        this.editAble = editAble;
        this.size = size;
    }

    /**
     * Each set bit keeps the existing field: 1 thumb, 2 file, 4 editAble, 8 size. For example,
     * mask 6 keeps file and editAble and takes the new thumb and size.
     */
    public static ImageResource copy$default(ImageResource resource, Object thumb, File file, boolean editAble,
                                             Point size, int mask, Object marker) {
        return resource.copy((mask & 1) != 0 ? resource.thumb : thumb, (mask & 2) != 0 ? resource.file : file,
                (mask & 4) != 0 ? resource.editAble : editAble, (mask & 8) != 0 ? resource.size : size);
    }

    @NonNull
    public final ImageResource copy(Object thumb, File file, boolean editAble, @Nullable Point size) {
        return new ImageResource(thumb, file, editAble, size);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ImageResource)) {
            return false;
        }
        ImageResource resource = (ImageResource) other;
        if (!Objects.equals(this.thumb, resource.thumb)) {
            return false;
        }
        if (!Objects.equals(this.file, resource.file)) {
            return false;
        }
        if (this.editAble != resource.editAble) {
            return false;
        }
        return Objects.equals(this.size, resource.size);
    }

    @Override
    public int hashCode() {
        // Worked example: thumb hash 2, file hash 3, editable, no size gives (2·31+3)·31 = 2015,
        // plus 1 is 2016, times 31 is 62496, plus 0 is 62496.
        int result = (this.thumb.hashCode() * 31 + this.file.hashCode()) * 31;
        int flag = this.editAble ? 1 : 0;
        int withFlag = (result + (flag != 0 ? 1 : flag)) * 31;
        return withFlag + (this.size == null ? 0 : this.size.hashCode());
    }

    @NonNull
    @Override
    public String toString() {
        return "ImageResource(thumb=" + this.thumb + ", file=" + this.file + ", editAble=" + this.editAble
                + ", size=" + this.size + ")";
    }
}
