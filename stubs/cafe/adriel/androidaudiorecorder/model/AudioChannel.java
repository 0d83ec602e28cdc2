/* Stand-in for the AndroidAudioRecorder library (cafe.adriel.androidaudiorecorder), which no registry serves:
   the channel setting, as the platform's AudioRecord channel mask and channel count. */
package cafe.adriel.androidaudiorecorder.model;

import android.media.AudioFormat;

public enum AudioChannel {
    MONO(AudioFormat.CHANNEL_IN_MONO, 1);

    private final int channelMask;
    private final int channelCount;

    AudioChannel(int channelMask, int channelCount) {
        this.channelMask = channelMask;
        this.channelCount = channelCount;
    }

    public int getChannel() {
        return channelMask;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
