/* Stand-in for the Huawei HMS audio editor UI SDK (com.huawei.hms.audioeditor.ui), which no registry serves:
   an audio file handed to the editor, with the name it shows. */
package com.huawei.hms.audioeditor.ui.api;

import java.io.File;

public class AudioInfo {
    private final String audioPath;
    private String audioName;

    public AudioInfo(String audioPath) {
        this.audioPath = audioPath;
        this.audioName = audioPath == null ? null : new File(audioPath).getName();
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    String getAudioPath() {
        return audioPath;
    }

    String getAudioName() {
        return audioName;
    }
}
