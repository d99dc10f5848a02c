/*
 * Validates a downloaded update package path and hands it to the system installer as a content
 * URI. The file must canonically resolve to a regular file named exactly platform-update.apk
 * inside the app's files directory.
 */
package com.obrario.platformupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

/** Hands the platform update APK from the app's private files to the Android package installer. */
public final class PlatformInstaller {
    /**
     * Returns true only when the installer activity was started; a rejected path or any exception,
     * logged as a warning, returns false.
     */
    public static boolean open(Activity activity, String path) {
        try {
            File apk = new File(path).getCanonicalFile();
            if (!apk.isFile() || !apk.getName().equals("platform-update.apk")
                    || !apk.getPath().startsWith(activity.getFilesDir().getCanonicalPath() + File.separator)) {
                return false;
            }
            // FileProvider is looked up by reflection, so a missing library surfaces as an
            // exception caught below rather than a link error.
            Class<?> providerType = Class.forName("androidx.core.content.FileProvider");
            Method uriFor = providerType.getMethod(
                    "getUriForFile", Context.class, String.class, File.class);
            Uri uri = (Uri) uriFor.invoke(
                    null, activity, activity.getPackageName() + ".fileprovider", apk);
            Intent installer = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(installer);
            return true;
        } catch (Exception ex) {
            Log.w("ObrarioUpdate", "Unable to open the Android installer", ex);
            return false;
        }
    }
}
