/*
 * Static helpers that hand out cache file paths for images and a shared placeholder file.
 */
package app.report;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

public abstract class TempFiles {
    private static final File EMPTY_FILE = new File("");

    @NonNull
    public static final File getTempFile(@NonNull Context context) {
        return newCacheFile(context);
    }

    @NonNull
    public static final File getEmptyFile() {
        return EMPTY_FILE;
    }

    // Prefers the external cache directory, falling back to the internal one.
    @NonNull
    private static final File newCacheFile(Context context) {
        // Only a path is made; the file is not created. Names come from System.nanoTime plus .jpg,
        // so successive calls normally get distinct names.
        return new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), String.valueOf(System.nanoTime()) + ".jpg");
    }
}
