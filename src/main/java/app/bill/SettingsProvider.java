package app.bill;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

public interface SettingsProvider {

    // Default body of getSetting: pairs the key with the given value
    public static abstract class Defaults {
        public static Pair getSettingDefault(SettingsProvider $this, String key, int defValue) {
            Intrinsics.checkNotNullParameter(key, "key");
            return TuplesKt.to(key, Integer.valueOf(defValue));
        }
    }

    Object getValue(String key, int defaultValue);

    Pair getSetting(String key, int defaultValue);
}
