package app.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * The runtime permissions the pay module checks. PERMISSIONS[0] is the storage permission that
 * the ids kept in public storage need.
 */
public class PermissionUtil {
    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * "granted" or "denied", for diagnostic texts.
     */
    public static String describePermission(Context context, String permission) {
        return hasPermission(context, permission) ? "granted" : "denied";
    }
}
