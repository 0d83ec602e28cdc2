/* Stand-in for the XXPermissions library (com.hjq.permissions), which no registry serves: the
 * permission names the callers use, as the platform's Manifest.permission strings. */
package com.hjq.permissions;

public final class Permission {

    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private Permission() {
    }
}
