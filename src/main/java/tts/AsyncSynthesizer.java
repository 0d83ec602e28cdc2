package tts;

import android.content.Context;
import android.os.Handler;

import com.baidu.tts.client.SpeechError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Synthesizer whose set-up and calls run in order on one background thread, so the caller's
 * thread never waits for the engine. speak and synthesize return 0 once queued; a refusal by the
 * engine then reaches the listener's onError. If mainHandler is given, it receives message 0 with
 * arg1 = the initTts result when set-up ends.
 */
public class AsyncSynthesizer extends Synthesizer {
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    private final Handler mainHandler;

    public AsyncSynthesizer(Context context, InitConfig config, Handler mainHandler) {
        super(context, config, false);
        this.mainHandler = mainHandler;
        queue.execute(new Runnable() {
            @Override
            public void run() {
                int result = init();
                if (AsyncSynthesizer.this.mainHandler != null) {
                    AsyncSynthesizer.this.mainHandler.obtainMessage(0, result, 0).sendToTarget();
                }
            }
        });
    }

    @Override
    public void setParams(final Map<String, String> params) {
        final Map<String, String> copy = new HashMap<>(params);
        queue.execute(new Runnable() {
            @Override
            public void run() {
                AsyncSynthesizer.super.setParams(copy);
            }
        });
    }

    @Override
    public int speak(final String text) {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                report(AsyncSynthesizer.super.speak(text));
            }
        });
        return 0;
    }

    @Override
    public int synthesize(final String text) {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                report(AsyncSynthesizer.super.synthesize(text));
            }
        });
        return 0;
    }

    @Override
    public int stop() {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                AsyncSynthesizer.super.stop();
            }
        });
        return 0;
    }

    @Override
    public void release() {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                AsyncSynthesizer.super.release();
            }
        });
        queue.shutdown();
    }

    private void report(int result) {
        if (result != 0 && config.getListener() != null) {
            config.getListener().onError("0", new SpeechError(result, "synthesizer refused the text"));
        }
    }
}
