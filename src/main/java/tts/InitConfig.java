/*
 * Holds the synthesizer's start-up settings. Every field is final and set only in the constructor.
 * The params map is stored as given, not copied, so changes made through getParams or by the
 * caller stay visible.
 */
package tts;

import com.baidu.tts.client.SpeechSynthesizerListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Everything the synthesizer needs at start-up: credentials, mode, initial parameters and the SDK
 * listener that receives the results.
 */
public class InitConfig {
    private final String appId;
    private final String appKey;
    private final String secretKey;
    private final SynthMode mode;
    private final Map<String, String> params;
    /**
     * May be null; AsyncSynthesizer.report checks for that before calling onError.
     */
    private final SpeechSynthesizerListener listener;

    public InitConfig(String appId, String appKey, String secretKey, SynthMode mode,
                      Map<String, String> params, SpeechSynthesizerListener listener) {
        this.appId = appId;
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.mode = mode;
        // A null map becomes an empty HashMap, so getParams never returns null.
        this.params = params == null ? new HashMap<String, String>() : params;
        this.listener = listener;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public SynthMode getMode() {
        return mode;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public SpeechSynthesizerListener getListener() {
        return listener;
    }
}
