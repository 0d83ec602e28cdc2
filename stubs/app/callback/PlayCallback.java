/* Stand-in for GSYVideoPlayer's sample playback callback (com.shuyu.gsyvideoplayer), which no registry
   serves, under the name the callers import: StandardGSYVideoPlayer calls it as playback moves on.
   Callers extend it and override what they need; the base does nothing. objects are the video title and
   the player; onPlayStateEvent adds the new state (a StandardGSYVideoPlayer.STATE_* Integer). */
package app.callback;

public class PlayCallback {
    /** Playback was asked for and the player starts preparing url. */
    public void onVideoStart(String url, Object... objects) {
    }

    /** The player has prepared url and knows its duration. */
    public void onVideoPrepared(String url, Object... objects) {
    }

    /** The player's state changed (preparing, playing, paused, complete, error, idle). */
    public void onPlayStateEvent(String url, Object... objects) {
    }
}
