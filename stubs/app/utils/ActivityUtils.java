/* Stand-in for GSYVideoPlayer's back-from-full-screen helper (com.shuyu.gsyvideoplayer), which no registry
   serves, under the name the callers import. */
package app.utils;

import android.app.Activity;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class ActivityUtils {
    /** Leaves a player's window full screen in this activity if one is showing; true when it did. */
    public static boolean interceptBackPress(Activity activity) {
        return StandardGSYVideoPlayer.backFromWindowFull(activity);
    }
}
