package com.widget.audioview;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Frame gains of raw 16-bit little-endian PCM (ffmpeg's "-f s16le" output), for drawing a
 * waveform. The samples are read once and only one gain per 20 ms frame is kept: the peak
 * absolute sample of the frame, channels averaged.
 */
public class SoundFile {

    /** Frames per second of audio: one gain every 20 ms. */
    private static final int FRAMES_PER_SECOND = 50;

    /** Told how far create has read; returning false stops it (create then returns null). */
    public interface ProgressListener {
        default boolean reportProgress(double fractionComplete) {
            return true;
        }
    }

    private final int[] frameGains;

    private SoundFile(int[] frameGains) {
        this.frameGains = frameGains;
    }

    /**
     * Reads the PCM file at path, interleaved channels at sampleRate. Returns null when the file
     * is missing or holds no whole sample, or when the listener stops the reading.
     */
    public static SoundFile create(String path, int channels, int sampleRate, ProgressListener listener)
            throws IOException {
        File file = new File(path);
        if (channels < 1 || sampleRate < 1 || !file.isFile()) {
            return null;
        }
        int bytesPerSample = 2 * channels;
        long totalSamples = file.length() / bytesPerSample;
        if (totalSamples == 0) {
            return null;
        }
        int samplesPerFrame = Math.max(1, sampleRate / FRAMES_PER_SECOND);
        int numFrames = (int) ((totalSamples + samplesPerFrame - 1) / samplesPerFrame);
        int[] gains = new int[numFrames];

        byte[] buffer = new byte[bytesPerSample * 4096];
        long sampleIndex = 0;
        int frame = 0;
        int peak = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            int filled = 0;
            int read;
            while (sampleIndex < totalSamples && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
                filled += read;
                int whole = filled / bytesPerSample;
                for (int s = 0; s < whole && sampleIndex < totalSamples; s++) {
                    int offset = s * bytesPerSample;
                    int sum = 0;
                    for (int c = 0; c < channels; c++) {
                        int lo = buffer[offset + 2 * c] & 0xFF;
                        int hi = buffer[offset + 2 * c + 1];
                        sum += Math.abs((hi << 8) | lo);
                    }
                    peak = Math.max(peak, sum / channels);
                    sampleIndex++;
                    if (sampleIndex % samplesPerFrame == 0) {
                        gains[frame++] = peak;
                        peak = 0;
                    }
                }
                // A sample split across two reads is kept for the next one.
                int rest = filled - whole * bytesPerSample;
                System.arraycopy(buffer, whole * bytesPerSample, buffer, 0, rest);
                filled = rest;
                if (listener != null && !listener.reportProgress((double) sampleIndex / totalSamples)) {
                    return null;
                }
            }
        }
        if (frame < numFrames) {
            gains[frame] = peak;
        }
        return new SoundFile(gains);
    }

    /** Peak absolute sample (0..32768) of each frame. */
    public int[] getFrameGains() {
        return frameGains;
    }

    public int getNumFrames() {
        return frameGains.length;
    }
}
