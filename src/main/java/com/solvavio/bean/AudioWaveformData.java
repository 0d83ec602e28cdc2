/*
 * Holds a set of waveform bar heights plus the track length in milliseconds. Instances come from
 * fromAudioFile, which scales per-frame gains from WaveformExtractor into 96 bars, or from
 * createFallback, a gentle sine ripple. fromAudioFile also returns the fallback when the extractor
 * yields no gains. Readers sample the bars by progress or by index, and both lookups are clamped
 * to the array.
 */
package com.solvavio.bean;

import com.widget.audioview.WaveformExtractor;

public class AudioWaveformData {
    private static final int DEFAULT_BAR_COUNT = 96;
    private final float[] amplitudes;
    private final long durationMs;

    public AudioWaveformData(float[] amplitudes, long durationMs) {
        this.amplitudes = amplitudes;
        this.durationMs = durationMs;
    }

    public static AudioWaveformData createFallback(long durationMs) {
        float[] next = new float[DEFAULT_BAR_COUNT];
        for (int index = 0; index < next.length; index++) {
            // Heights stay within 0.10 to 0.26 around 0.18; for example, index 0 gives 0.18.
            float wave = (float) (Math.sin(index * 0.45f) * 0.08f);
            next[index] = 0.18f + wave;
        }
        return new AudioWaveformData(next, durationMs);
    }

    public static AudioWaveformData fromAudioFile(String path, long durationMs) throws Exception {
        WaveformExtractor extractor = WaveformExtractor.extract(path, percent -> true);
        if (extractor == null || extractor.getGains() == null || extractor.getGains().length == 0) {
            return createFallback(durationMs);
        }
        return fromFrameGains(extractor.getGains(), durationMs);
    }

    private static AudioWaveformData fromFrameGains(int[] gains, long durationMs) {
        float[] next = new float[DEFAULT_BAR_COUNT];
        // Starting at 1 keeps the divisor non-zero. All-zero gains therefore give 0, which the
        // 0.08 floor then raises.
        int maxGain = 1;
        for (int gain : gains) {
            maxGain = Math.max(maxGain, gain);
        }

        for (int bar = 0; bar < next.length; bar++) {
            // Bucket bounds use integer division. With 192 gains, bar 5 spans frames 10 to 11.
            // With 48 gains, end is raised to start + 1, so each frame feeds two bars.
            int start = gains.length * bar / next.length;
            int end = Math.max(start + 1, gains.length * (bar + 1) / next.length);
            int localMax = 0;
            for (int index = start; index < end && index < gains.length; index++) {
                localMax = Math.max(localMax, gains[index]);
            }
            next[bar] = Math.max(0.08f, Math.min(1f, localMax / (float) maxGain));
        }
        return new AudioWaveformData(next, durationMs);
    }

    public float amplitudeAt(float progress) {
        if (amplitudes == null || amplitudes.length == 0) {
            return 0.2f;
        }
        float safeProgress = Math.max(0f, Math.min(1f, progress));
        // For example, progress 0.5 over 96 bars gives round(47.5) = index 48.
        int index = Math.min(amplitudes.length - 1, Math.round(safeProgress * (amplitudes.length - 1)));
        return amplitudes[index];
    }

    public float amplitudeAtIndex(int index) {
        if (amplitudes == null || amplitudes.length == 0) {
            return 0.2f;
        }
        int safeIndex = Math.max(0, Math.min(amplitudes.length - 1, index));
        return amplitudes[safeIndex];
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int size() {
        return amplitudes == null ? 0 : amplitudes.length;
    }
}
