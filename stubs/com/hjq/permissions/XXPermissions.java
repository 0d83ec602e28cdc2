/* Stand-in for the XXPermissions library (com.hjq.permissions), which no registry serves: checks
 * with ContextCompat.checkSelfPermission and asks with the platform's requestPermissions, through
 * a headless fragment that receives the answer. When every permission is already held the
 * callback hears onGranted at once. startPermissionActivity opens this app's settings page with
 * request code 1025, which the callers' onActivityResult checks. */
package com.hjq.permissions;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects permission names, checks each with ContextCompat, and hands only the missing ones to
 * the platform's requestPermissions, then rechecks every requested name when the fragment gets the
 * answer. Every name takes that one path, whereas XXPermissions itself gives special permissions
 * such as MANAGE_EXTERNAL_STORAGE or SYSTEM_ALERT_WINDOW their own settings-page flow.
 */
public final class XXPermissions {

    /** The request code of the settings page, read back in the callers' onActivityResult. */
    private static final int SETTINGS_REQUEST_CODE = 1025;
    private static final int PERMISSION_REQUEST_CODE = 1024;
    private static final String FRAGMENT_TAG = "com.hjq.permissions.RequestFragment";

    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... names) {
        permissions.addAll(Arrays.asList(names));
        return this;
    }

    /** Asks for the permissions not yet held; callback may be null. */
    public void request(OnPermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onGranted(new ArrayList<>(permissions), true);
            }
            return;
        }
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onDenied(missing, false);
            }
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.callback = callback;
        fragment.requested = new ArrayList<>(permissions);
        FragmentManager manager = activity.getFragmentManager();
        manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        fragment.requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
    }

    public static boolean isGranted(Context context, String... names) {
        for (String name : names) {
            if (ContextCompat.checkSelfPermission(context, name) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The names are ignored here: both overloads always open the app-details settings screen,
     * while the library picks a settings page suited to the permissions given.
     */
    public static void startPermissionActivity(Activity activity, String... names) {
        activity.startActivityForResult(settingsIntent(activity), SETTINGS_REQUEST_CODE);
    }

    public static void startPermissionActivity(Fragment fragment, String... names) {
        fragment.startActivityForResult(settingsIntent(fragment.requireContext()), SETTINGS_REQUEST_CODE);
    }

    private static Intent settingsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Receives the answer to one request, passes it on, and removes itself. */
    public static final class RequestFragment extends android.app.Fragment {
        OnPermissionCallback callback;
        List<String> requested = new ArrayList<>();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
            Activity activity = getActivity();
            OnPermissionCallback target = callback;
            callback = null;
            if (activity != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (target == null || activity == null) {
                return;
            }
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            for (String permission : requested) {
                if (isGranted(activity, permission)) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                }
            }
            if (!granted.isEmpty()) {
                target.onGranted(granted, denied.isEmpty());
            }
            if (!denied.isEmpty()) {
                // Refused for good when the system no longer offers to explain and ask again.
                boolean never = grantResults.length > 0;
                for (String permission : denied) {
                    if (activity.shouldShowRequestPermissionRationale(permission)) {
                        never = false;
                    }
                }
                target.onDenied(denied, never);
            }
        }
    }
}
