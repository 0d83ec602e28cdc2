package com.widget.audioview;

import java.io.File;
import java.io.IOException;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

/**
 * Frame gains of any audio (or video) file: ffmpeg decodes it to 8 kHz mono 16-bit PCM in a
 * temporary file, which {@link SoundFile} reads. Runs on the calling thread, so call it off the
 * main thread.
 */
public class WaveformExtractor {

    private static final int SAMPLE_RATE = 8000;

    /** Told ffmpeg's progress (0..1); returning false drops the result (extract returns null). */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    private final int[] gains;

    private WaveformExtractor(int[] gains) {
        this.gains = gains;
    }

    /**
     * Decodes path and returns its gains, or null when the decoding was cancelled (by the
     * listener or by RxFFmpegInvoke.exit()). Throws IOException when ffmpeg fails.
     */
    public static WaveformExtractor extract(String path, ProgressListener listener) throws Exception {
        File pcm = File.createTempFile("waveform", ".pcm");
        try {
            String[] command = {"ffmpeg", "-y", "-i", path, "-vn", "-ac", "1", "-ar", String.valueOf(SAMPLE_RATE),
                    "-acodec", "pcm_s16le", "-f", "s16le", pcm.getAbsolutePath()};
            final boolean[] stopped = {false};
            final String[] error = {null};
            RxFFmpegInvoke.getInstance().runCommand(command, new RxFFmpegInvoke.IFFmpegListener() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onProgress(int progress, long progressTime) {
                    if (listener != null && !listener.reportProgress(progress / 100.0)) {
                        stopped[0] = true;
                    }
                }

                @Override
                public void onCancel() {
                    stopped[0] = true;
                }

                @Override
                public void onError(String message) {
                    error[0] = message;
                }
            });
            if (error[0] != null) {
                throw new IOException("ffmpeg could not decode " + path + ": " + error[0]);
            }
            if (stopped[0]) {
                return null;
            }
            SoundFile soundFile = SoundFile.create(pcm.getAbsolutePath(), 1, SAMPLE_RATE, null);
            return new WaveformExtractor(soundFile == null ? new int[0] : soundFile.getFrameGains());
        } finally {
            pcm.delete();
        }
    }

    /** Peak of each 20 ms frame; empty for a file without audio samples. */
    public int[] getGains() {
        return gains;
    }
}
