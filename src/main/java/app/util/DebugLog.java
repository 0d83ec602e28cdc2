/*
 * Routes log calls through the static enabled flag; logTag sends a message under a fixed tag along
 * the same path.
 */
package app.util;

public class DebugLog {

    public static boolean enabled = false;

    public static void print(String tag, String msg) {
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            print(tag, msg);
        }

    }

    public static void logTag(String msg) {
        log("YXTag", msg);
    }

}
