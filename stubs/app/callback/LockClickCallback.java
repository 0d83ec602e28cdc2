/* Stand-in for GSYVideoPlayer's lock-button listener (com.shuyu.gsyvideoplayer), which no registry serves,
   under the name the callers import: told when the full-screen lock button locks or unlocks the controls. */
package app.callback;

import android.view.View;

public interface LockClickCallback {
    void onLockClick(View view, boolean lock);
}
