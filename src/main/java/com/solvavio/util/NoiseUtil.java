package com.solvavio.util;

import io.microshow.rxffmpeg.RxFFmpegCommandList;

/** Noise reduction on raw 16-bit mono PCM, done by ffmpeg's afftdn (FFT denoise) filter. */
public class NoiseUtil {

    /**
     * afftdn settings for modes 0 (mild) to 3 (strongest): the most it may reduce the noise (nr,
     * dB) and the noise floor it assumes (nf, dB); a higher floor takes out more hiss.
     */
    private static final int[] REDUCTION_DB = {12, 20, 28, 36};
    private static final int[] NOISE_FLOOR_DB = {-45, -40, -35, -30};

    /**
     * Reads inPcm (s16le, mono, sampleRate Hz), reduces its noise and writes the same format to
     * outPcm. mode 0-3 sets the strength (values outside are clamped). Blocks until done; returns
     * true when ffmpeg succeeded.
     */
    public static boolean reduceNoise(int mode, int sampleRate, String inPcm, String outPcm) {
        int level = Math.max(0, Math.min(REDUCTION_DB.length - 1, mode));
        RxFFmpegCommandList cmd = new RxFFmpegCommandList();
        cmd.append("-f");
        cmd.append("s16le");
        cmd.append("-ar");
        cmd.append(String.valueOf(sampleRate));
        cmd.append("-ac");
        cmd.append("1");
        cmd.append("-i");
        cmd.append(inPcm);
        cmd.append("-af");
        cmd.append("afftdn=nr=" + REDUCTION_DB[level] + ":nf=" + NOISE_FLOOR_DB[level]);
        cmd.append("-f");
        cmd.append("s16le");
        cmd.append(outPcm);
        return FFmpegRun.run(cmd.build());
    }
}
