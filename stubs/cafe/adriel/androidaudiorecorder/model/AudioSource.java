/* Stand-in for the AndroidAudioRecorder library (cafe.adriel.androidaudiorecorder), which no registry serves:
   the input setting, as the platform's MediaRecorder.AudioSource value. */
package cafe.adriel.androidaudiorecorder.model;

import android.media.MediaRecorder;

public enum AudioSource {
    MIC(MediaRecorder.AudioSource.MIC);

    private final int source;

    AudioSource(int source) {
        this.source = source;
    }

    public int getSource() {
        return source;
    }
}
