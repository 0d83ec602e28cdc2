package app.media;

import android.app.Activity;

/**
 * Screen measurements for sizing popups.
 */
public class ScreenUtils {

    /**
     * The display width in pixels, from the activity's current configuration.
     */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
