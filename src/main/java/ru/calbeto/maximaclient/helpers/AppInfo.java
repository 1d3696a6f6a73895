/*
 * Holds the app's version name in a static field and builds display strings for the app and OS
 * versions. loadVersionName fills the cache once from the package manager, and later calls to
 * resolveVersionName reuse that cached value.
 */
package ru.calbeto.maximaclient.helpers;

import android.content.Context;
import android.os.Build;

import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;

public final class AppInfo {
    private static String versionName = "";

    public static final String getVersionName() {
        return versionName;
    }

    /**
     * Once this has stored a non-empty value, every later resolveVersionName call returns it
     * without asking the package manager again.
     */
    public static void loadVersionName(Context context) {
        versionName = resolveVersionName(context);
    }

    /**
     * The result joins the release string and the API level, for example "13 / 33".
     */
    public static final String getOsVersion() {
        return Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT;
    }

    /**
     * Returns the cached name when it is non-empty. Otherwise it reads versionName for this
     * package. On any failure the error is reported and "" is returned, so callers never see an
     * exception.
     */
    public static final String resolveVersionName(Context context) {
        String version = "";
        try {
            if (!StringUtils.isEmpty(versionName)) {
                version = versionName;
            } else {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
        } catch (Exception ex) {
            ErrorReporter.report(context, ex);
        }
        return version;
    }
}
