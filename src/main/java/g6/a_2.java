/*
 * Sends Kotlin's addSuppressed hook to Throwable.addSuppressed when the Android SDK level is at
 * least 19 or cannot be read, and to the superclass behaviour otherwise. The level is read from
 * Build.VERSION.SDK_INT by reflection in the nested holder. The lookup therefore happens once and
 * also works where the Android classes are absent.
 */
package g6;

import kotlin.jvm.internal.Intrinsics;

public class a_2 extends kotlin.internal.PlatformImplementations {
    /**
     * An unknown level counts as supported, so a JVM without the Android classes calls
     * Throwable.addSuppressed directly.
     */
    private final boolean sdkIsNullOrAtLeast(int i) {
        Integer num = ReflectSdkVersion.sdkVersion;
        return num == null || num.intValue() >= i;
    }

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (sdkIsNullOrAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    private static final class ReflectSdkVersion {
        public static final ReflectSdkVersion INSTANCE = new ReflectSdkVersion();
        /**
         * Read once, when ReflectSdkVersion is first loaded.
         */
        public static final Integer sdkVersion;

        // SDK level read by reflection; null when unavailable or not positive
        static {
            Integer num;
            try {
                Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                num = obj instanceof Integer ? (Integer) obj : null;
            } catch (Throwable unused) {
                num = null;
            }
            if (num != null && num.intValue() <= 0) {
                num = null;
            }
            sdkVersion = num;
        }
    }
}
