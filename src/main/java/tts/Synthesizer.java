package tts;

import android.content.Context;

import com.baidu.tts.client.SpeechSynthesizer;

import java.util.Map;

/**
 * Thin wrapper over the SDK's SpeechSynthesizer, set up from an InitConfig. Calls run on the
 * caller's thread.
 */
public class Synthesizer {
    protected final Context context;
    protected final InitConfig config;
    protected SpeechSynthesizer engine;

    public Synthesizer(Context context, InitConfig config) {
        this(context, config, true);
    }

    protected Synthesizer(Context context, InitConfig config, boolean initNow) {
        this.context = context;
        this.config = config;
        if (initNow) {
            init();
        }
    }

    /**
     * Returns the SDK's initTts result, 0 on success.
     */
    protected int init() {
        engine = SpeechSynthesizer.getInstance();
        engine.setContext(context);
        engine.setSpeechSynthesizerListener(config.getListener());
        engine.setAppId(config.getAppId());
        engine.setApiKey(config.getAppKey(), config.getSecretKey());
        applyParams(config.getParams());
        return engine.initTts(config.getMode().getTtsMode());
    }

    public void setParams(Map<String, String> params) {
        applyParams(params);
    }

    private void applyParams(Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            engine.setParam(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Synthesises and plays; returns the SDK's result code, 0 on success.
     */
    public int speak(String text) {
        return engine.speak(text);
    }

    /**
     * Synthesises without playing; returns the SDK's result code, 0 on success.
     */
    public int synthesize(String text) {
        return engine.synthesize(text);
    }

    public int stop() {
        return engine.stop();
    }

    public void release() {
        engine.stop();
        engine.release();
    }
}
