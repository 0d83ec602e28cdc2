/* Stand-in for the Baidu TTS SDK (com.baidu.tts), which no registry serves: its log switch. When printable,
   the stand-in synthesizer logs its steps to logcat under the tag "BaiduTTS". */
package com.baidu.tts.chainofresponsibility.logger;

import android.util.Log;

public class LoggerProxy {
    private static volatile boolean printable;

    public static void printable(boolean enable) {
        printable = enable;
    }

    public static void d(String message) {
        if (printable) {
            Log.d("BaiduTTS", message);
        }
    }
}
