package tts;

import com.baidu.tts.client.TtsMode;

/**
 * Engine mode chosen in InitConfig, mapped onto the SDK's TtsMode.
 */
public enum SynthMode {
    DEFAULT(TtsMode.ONLINE);

    private final TtsMode ttsMode;

    SynthMode(TtsMode ttsMode) {
        this.ttsMode = ttsMode;
    }

    public TtsMode getTtsMode() {
        return ttsMode;
    }
}
