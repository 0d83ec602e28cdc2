/* Stand-in for GSYVideoPlayer's player-engine factory (com.shuyu.gsyvideoplayer), which no registry serves,
   under the name the callers import: callers choose UrlSourceEvent (the engine for files and URLs) or
   ResourceSourceEvent (the system player, which also opens android.resource:// URIs). Here both engines
   are the platform MediaPlayer, which plays all three kinds of source, so the choice is only recorded. */
package app.tracking;

public class EventTracker {
    private static volatile Class<?> engine = UrlSourceEvent.class;

    public static void trackEvent(Class<?> engineClass) {
        engine = engineClass;
    }
}
