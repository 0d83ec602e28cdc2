/* Stand-in for the AndroidAudioRecorder library (cafe.adriel.androidaudiorecorder), which no registry serves:
   the sample rate setting. */
package cafe.adriel.androidaudiorecorder.model;

public enum AudioSampleRate {
    HZ_32000(32000);

    private final int sampleRate;

    AudioSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
