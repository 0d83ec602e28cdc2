package com.solvavio.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: makes media with Debian's ffmpeg and measures it with ffprobe. */
public final class Media {
    private Media() {
    }

    public static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + "\n" + out);
        }
        return out.toString("UTF-8");
    }

    /** Runs ffmpeg -y with the given arguments and returns the output file. */
    public static File ffmpeg(File output, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        command.add(output.getPath());
        output.getParentFile().mkdirs();
        run(command.toArray(new String[0]));
        return output;
    }

    /** Duration in seconds, as ffprobe reads it. */
    public static double duration(File file) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", file.getPath()).trim());
    }

    /** Root mean square of 16-bit little-endian mono PCM. */
    public static double rms(byte[] pcm, int from, int to) {
        double sum = 0;
        int n = 0;
        for (int i = from; i + 1 < to; i += 2) {
            short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) s * s;
            n++;
        }
        return Math.sqrt(sum / Math.max(1, n));
    }
}
