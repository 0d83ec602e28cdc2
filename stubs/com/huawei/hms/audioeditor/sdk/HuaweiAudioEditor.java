/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   the editing engine. getInstance() is the editor of the stand-in editor screen (AudioClipsActivity) while
   that screen is open, else null; its timeline lists the draft's audio files. */
package com.huawei.hms.audioeditor.sdk;

import java.util.List;

public class HuaweiAudioEditor {
    private static HuaweiAudioEditor current;

    private final HAETimeLine timeLine;

    private HuaweiAudioEditor(List<String> audioPaths) {
        timeLine = new HAETimeLine(audioPaths);
    }

    public static synchronized HuaweiAudioEditor getInstance() {
        return current;
    }

    /** Used by the stand-in editor screen: makes an editor over these files the current one. */
    public static synchronized HuaweiAudioEditor open(List<String> audioPaths) {
        current = new HuaweiAudioEditor(audioPaths);
        return current;
    }

    /** Used by the stand-in editor screen when it closes. */
    public void close() {
        synchronized (HuaweiAudioEditor.class) {
            if (current == this) {
                current = null;
            }
        }
    }

    public HAETimeLine getTimeLine() {
        return timeLine;
    }
}
