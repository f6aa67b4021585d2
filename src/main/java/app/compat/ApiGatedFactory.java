/*
 * Chooses Kotlin's default Random by Android API level, which is read by reflection from
 * Build$VERSION.SDK_INT when the nested holder is first touched. A level of 34 or higher, or a
 * level that could not be read, yields a PlatformThreadLocalRandom; anything lower defers to the
 * JDK7 parent.
 */
package app.compat;

import kotlin.internal.jdk7.JDK7PlatformImplementations;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class ApiGatedFactory extends JDK7PlatformImplementations {

    /** 通过反射读取的 SDK_INT 的持有者 */
    private static final class SdkIntHolder {
        public static final SdkIntHolder INSTANCE = new SdkIntHolder();

        /** 读取失败或值不为正时为 null */
        public static final Integer SDK_INT;
        static {
            Integer sdkInt = null;
            try {
                Class<?> versionKlass = Class.forName("android.os.Build$VERSION");
                Object value = versionKlass.getField("SDK_INT").get(null);
                if (value instanceof Integer) sdkInt = (Integer) value;
            } catch (Throwable t) { /* 读取失败时保持 null */ }
            // 拒收非正值
            SDK_INT = (sdkInt != null && sdkInt > 0) ? sdkInt : null;
        }
        private SdkIntHolder() { }
    }

    /** SDK_INT 未知时视为满足 {@code >= minApi} */
    private boolean isSdkAtLeast(int minApi) {
        Integer sdkInt = SdkIntHolder.SDK_INT;
        // An unreadable or non-positive level counts as new enough, so runs without the Android
        // class also take the thread-local path.
        return sdkInt == null || sdkInt >= minApi;
    }

    @Override
    public Random defaultPlatformRandom() {
        // SDK_INT 为 34 及以上或未知时使用 PlatformThreadLocalRandom, 否则交给父类
        return isSdkAtLeast(34) ? new PlatformThreadLocalRandom() : super.defaultPlatformRandom();
    }
}
