/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   internal helper of the stand-in (not an SDK class) that runs Debian's ffmpeg and ffprobe. */
package com.huawei.hms.audioeditor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LocalAudioTool {
    private LocalAudioTool() {
    }

    /** Runs "ffmpeg -y -v error ARGS"; throws with ffmpeg's message when it fails. */
    public static void ffmpeg(String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
        command.addAll(Arrays.asList(args));
        String output = run(command);
        if (output != null) {
            throw new IOException("ffmpeg failed: " + output);
        }
    }

    /** Duration in milliseconds as ffprobe reads it, 0 when it cannot be read. */
    public static long durationMs(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", path).redirectErrorStream(true).start();
            String out = read(process.getInputStream()).trim();
            if (process.waitFor() != 0) {
                return 0;
            }
            return (long) (Double.parseDouble(out) * 1000);
        } catch (IOException | InterruptedException | NumberFormatException e) {
            return 0;
        }
    }

    /** Returns null on success, else the command's output. */
    private static String run(List<String> command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = read(process.getInputStream());
        try {
            int exit = process.waitFor();
            return exit == 0 ? null : "exit " + exit + ": " + output.trim();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
