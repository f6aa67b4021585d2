package g6;

import kotlin.jvm.internal.Intrinsics;

public class a_2 extends kotlin.internal.PlatformImplementations {
    private final boolean ʽ(int i) {
        Integer num = a_3.ʼ;
        return num == null || num.intValue() >= i;
    }

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Throwable.addSuppressed exists from API 19, so it is used at 19 and above. An unknown
        // level (null) also counts as new enough.
        if (ʽ(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    private static final class a_3 {
        public static final a_3 ʻ = new a_3();
        /**
         * Read once, when a_3 is first loaded.
         */
        public static final Integer ʼ;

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
            ʼ = num;
        }
    }
}
