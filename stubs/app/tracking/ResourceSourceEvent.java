/* Stand-in for GSYVideoPlayer's system player engine (com.shuyu.gsyvideoplayer), which no registry serves,
   under the name the callers import: passed to EventTracker.trackEvent to choose it. */
package app.tracking;

public class ResourceSourceEvent {
}
