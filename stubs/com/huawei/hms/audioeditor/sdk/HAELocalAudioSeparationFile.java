/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   the on-device audio separation engine. Instead of a trained model it derives each requested stem from the
   input with Debian's ffmpeg and writes it as OUTDIR/OUTNAME_INSTRUMENT.wav (16-bit, 44.1 kHz, mono):
     vocals (also "voice", 人声)               centre: pan=mono|c0=0.5*c0+0.5*c1
     accomp (also "instrumental", 伴奏)        sides:  pan=mono|c0=0.5*c0-0.5*c1
     bass (低音, 贝斯)                          lowpass 250 Hz
     drums (鼓)                                 below 150 Hz plus above 5 kHz
     piano (钢琴)                               250 Hz - 4 kHz
     guitar (吉他)                              80 Hz - 5 kHz
     strings (弦)                               200 Hz - 8 kHz
   Names are matched case-insensitively by those words. A mono input counts as all centre. Callbacks come on
   the main thread: onResult per stem, then onFinish; or onFail(1001 input missing, 1002 no or unknown
   instrument, 1003 processing failed, 1004 a task is already running). */
package com.huawei.hms.audioeditor.sdk;

import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.audioeditor.sdk.bean.SeparationBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Runs one separation at a time: the running flag, set under the lock, turns a second start into
 * onFail 1004, and the instrument list is copied at start, so a later setInstruments leaves a
 * running task alone. A worker thread checks the input and every name before writing anything,
 * then runs ffmpeg once per stem in list order; nothing here ever calls onCancel.
 */
public class HAELocalAudioSeparationFile {
    private static final int ERROR_INPUT = 1001;
    private static final int ERROR_INSTRUMENT = 1002;
    private static final int ERROR_PROCESS = 1003;
    private static final int ERROR_BUSY = 1004;

    private static HAELocalAudioSeparationFile instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> instruments = new ArrayList<>();
    private boolean running;

    private HAELocalAudioSeparationFile() {
    }

    public static synchronized HAELocalAudioSeparationFile getInstance() {
        if (instance == null) {
            instance = new HAELocalAudioSeparationFile();
        }
        return instance;
    }

    public synchronized void setInstruments(List<String> instruments) {
        this.instruments.clear();
        if (instruments != null) {
            this.instruments.addAll(instruments);
        }
    }

    public void startSeparationTask(final String inAudioPath, final String outAudioDir, final String outAudioName,
                                    final AudioSeparationCallBack callBack) {
        final List<String> requested;
        synchronized (this) {
            if (running) {
                fail(callBack, ERROR_BUSY);
                return;
            }
            requested = new ArrayList<>(instruments);
            running = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    separate(inAudioPath, outAudioDir, outAudioName, requested, callBack);
                } finally {
                    synchronized (HAELocalAudioSeparationFile.this) {
                        running = false;
                    }
                }
            }
        }, "HAELocalAudioSeparation").start();
    }

    private void separate(String inAudioPath, String outAudioDir, String outAudioName, List<String> requested,
                          final AudioSeparationCallBack callBack) {
        if (inAudioPath == null || !new File(inAudioPath).isFile() || outAudioDir == null) {
            fail(callBack, ERROR_INPUT);
            return;
        }
        if (requested.isEmpty()) {
            fail(callBack, ERROR_INSTRUMENT);
            return;
        }
        for (String instrument : requested) {
            if (filterFor(instrument) == null) {
                fail(callBack, ERROR_INSTRUMENT);
                return;
            }
        }
        File dir = new File(outAudioDir);
        dir.mkdirs();
        final List<SeparationBean> results = new ArrayList<>();
        for (String instrument : requested) {
            File out = new File(dir, outAudioName + "_" + instrument + ".wav");
            try {
                // A failure here leaves the stems already written on disk, and their onResult
                // posts still reach the callback before onFail, since the main handler runs posts
                // in order.
                LocalAudioTool.ffmpeg("-i", inAudioPath, "-vn", "-af", filterFor(instrument),
                        "-ar", "44100", "-acodec", "pcm_s16le", out.getAbsolutePath());
            } catch (IOException e) {
                out.delete();
                fail(callBack, ERROR_PROCESS);
                return;
            }
            final SeparationBean bean = new SeparationBean(instrument, out.getAbsolutePath());
            results.add(bean);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onResult(bean);
                }
            });
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFinish(results);
            }
        });
    }

    private static String filterFor(String instrument) {
        if (instrument == null) {
            return null;
        }
        String name = instrument.toLowerCase(Locale.ROOT);
        if (name.contains("vocal") || name.contains("voice") || name.contains("人声")) {
            return "aformat=channel_layouts=stereo,pan=mono|c0=0.5*c0+0.5*c1";
        }
        if (name.contains("accomp") || name.contains("instrumental") || name.contains("伴奏")) {
            return "aformat=channel_layouts=stereo,pan=mono|c0=0.5*c0-0.5*c1";
        }
        if (name.contains("bass") || name.contains("低音") || name.contains("贝斯")) {
            return "aformat=channel_layouts=mono,lowpass=f=250";
        }
        if (name.contains("drum") || name.contains("鼓")) {
            return "aformat=channel_layouts=mono,asplit[low][high];[low]lowpass=f=150[l];[high]highpass=f=5000[h];"
                    + "[l][h]amix=inputs=2";
        }
        if (name.contains("piano") || name.contains("钢琴")) {
            return "aformat=channel_layouts=mono,highpass=f=250,lowpass=f=4000";
        }
        if (name.contains("guitar") || name.contains("吉他")) {
            return "aformat=channel_layouts=mono,highpass=f=80,lowpass=f=5000";
        }
        if (name.contains("string") || name.contains("弦")) {
            return "aformat=channel_layouts=mono,highpass=f=200,lowpass=f=8000";
        }
        return null;
    }

    private void fail(final AudioSeparationCallBack callBack, final int code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFail(code);
            }
        });
    }
}
