/* Stand-in for the XXPermissions library (com.hjq.permissions), which no registry serves: the
 * result of XXPermissions.request. */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** Some or all were granted; allGranted is true when every requested one was. */
    void onGranted(List<String> permissions, boolean allGranted);

    /** Some were refused; never is true when every refused one was refused for good. */
    void onDenied(List<String> permissions, boolean never);
}
