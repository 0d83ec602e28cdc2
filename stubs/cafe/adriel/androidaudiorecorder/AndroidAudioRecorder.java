/* Stand-in for the AndroidAudioRecorder library (cafe.adriel.androidaudiorecorder), which no registry serves:
   a builder that starts AudioRecorderActivity for a result. That activity records from the platform's
   AudioRecord into the given WAV file and answers RESULT_OK when the user stops, RESULT_CANCELED on back. */
package cafe.adriel.androidaudiorecorder;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;
import cafe.adriel.androidaudiorecorder.model.AudioType;

public class AndroidAudioRecorder {
    static final String EXTRA_FILE_PATH = "filePath";
    static final String EXTRA_COLOR = "color";
    static final String EXTRA_BOTTOM_COLOR = "bottomColor";
    static final String EXTRA_SOURCE = "source";
    static final String EXTRA_CHANNEL = "channel";
    static final String EXTRA_CHANNEL_COUNT = "channelCount";
    static final String EXTRA_SAMPLE_RATE = "sampleRate";
    static final String EXTRA_AUTO_START = "autoStart";
    static final String EXTRA_KEEP_DISPLAY_ON = "keepDisplayOn";
    static final String EXTRA_GO_TEXT = "goText";

    private final Fragment fragment;
    private String filePath;
    private int color = 0xFF333333;
    private int bottomColor = 0xFF222222;
    private int requestCode = 0;
    private AudioSource source = AudioSource.MIC;
    private AudioChannel channel = AudioChannel.MONO;
    private AudioSampleRate sampleRate = AudioSampleRate.HZ_32000;
    private boolean autoStart;
    private boolean keepDisplayOn;
    private String goText;

    private AndroidAudioRecorder(Fragment fragment) {
        this.fragment = fragment;
    }

    public static AndroidAudioRecorder with(Fragment fragment) {
        return new AndroidAudioRecorder(fragment);
    }

    public AndroidAudioRecorder setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public AndroidAudioRecorder setColor(int color) {
        this.color = color;
        return this;
    }

    public AndroidAudioRecorder setBottomColor(int bottomColor) {
        this.bottomColor = bottomColor;
        return this;
    }

    public AndroidAudioRecorder setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public AndroidAudioRecorder setSource(AudioSource source) {
        this.source = source;
        return this;
    }

    /** Only WAV is written. */
    public AndroidAudioRecorder setFormat(AudioType format) {
        return this;
    }

    public AndroidAudioRecorder setChannel(AudioChannel channel) {
        this.channel = channel;
        return this;
    }

    public AndroidAudioRecorder setSampleRate(AudioSampleRate sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public AndroidAudioRecorder setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    public AndroidAudioRecorder setKeepDisplayOn(boolean keepDisplayOn) {
        this.keepDisplayOn = keepDisplayOn;
        return this;
    }

    public AndroidAudioRecorder setGoTextValue(String goText) {
        this.goText = goText;
        return this;
    }

    /** Starts the recorder screen with the fragment's startActivityForResult and the request code set above. */
    public void recordFromFragment() {
        Intent intent = new Intent(fragment.getActivity(), AudioRecorderActivity.class);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.putExtra(EXTRA_COLOR, color);
        intent.putExtra(EXTRA_BOTTOM_COLOR, bottomColor);
        intent.putExtra(EXTRA_SOURCE, source.getSource());
        intent.putExtra(EXTRA_CHANNEL, channel.getChannel());
        intent.putExtra(EXTRA_CHANNEL_COUNT, channel.getChannelCount());
        intent.putExtra(EXTRA_SAMPLE_RATE, sampleRate.getSampleRate());
        intent.putExtra(EXTRA_AUTO_START, autoStart);
        intent.putExtra(EXTRA_KEEP_DISPLAY_ON, keepDisplayOn);
        intent.putExtra(EXTRA_GO_TEXT, goText);
        fragment.startActivityForResult(intent, requestCode);
    }
}
