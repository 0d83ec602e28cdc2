package app.media;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dims an activity's window while a popup is shown over it, with the 0.4 alpha the popups use.
 */
public class WindowDimmer {

    private static final float DIM_ALPHA = 0.4f;

    public static void dimWindow(Activity activity) {
        setAlpha(activity, DIM_ALPHA);
    }

    public static void restoreWindow(Activity activity) {
        setAlpha(activity, 1f);
    }

    /**
     * A null activity or window (e.g. a fragment already detached) is ignored.
     */
    private static void setAlpha(Activity activity, float alpha) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = alpha;
        if (alpha < 1f) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        window.setAttributes(params);
    }
}
