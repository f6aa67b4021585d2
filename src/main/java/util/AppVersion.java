package util;

import com.fensatra.lite.R;

import java.util.Locale;

/**
 * Which edition of the app this build is. The lite edition is the one whose package name contains
 * "lite", the same test the platform session code makes on the package name.
 */
public final class AppVersion {

    private AppVersion() {
    }

    public static boolean isLite() {
        return R.class.getName().toLowerCase(Locale.ROOT).contains("lite");
    }
}
