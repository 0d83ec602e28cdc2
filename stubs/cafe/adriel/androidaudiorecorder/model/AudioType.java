/* Stand-in for the AndroidAudioRecorder library (cafe.adriel.androidaudiorecorder), which no registry serves:
   the file format setting. The stand-in recorder writes 16-bit PCM WAV. */
package cafe.adriel.androidaudiorecorder.model;

public enum AudioType {
    WAV
}
