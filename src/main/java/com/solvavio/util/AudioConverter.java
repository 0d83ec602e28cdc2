/*
 * Turns a file of raw integer PCM into a playable WAV by writing a fixed 44-byte header that
 * describes the samples, then streaming the PCM bytes unchanged after it. pcmToWav drives the
 * work; buildHeader fills the header from the data length and format, and putAscii, putInt and
 * putShort lay down its fields, with numbers little-endian as RIFF requires.
 */
package com.solvavio.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Wraps raw PCM in a WAV file. */
public class AudioConverter {

    private static final int HEADER_SIZE = 44;

    /**
     * Writes wavPath as a 44-byte RIFF/WAVE header followed by the PCM samples of pcmPath, which
     * must be little-endian integer PCM of the given rate, channel count and sample size.
     * Returns false when the PCM cannot be read or the WAV cannot be written.
     */
    public static boolean pcmToWav(String pcmPath, String wavPath, int sampleRate, int channels, int bitsPerSample) {
        File pcm = new File(pcmPath);
        if (!pcm.isFile()) {
            return false;
        }
        // The header needs the data size before any sample is written, so it is taken from the
        // file length; for example, one second of 16 kHz 16-bit mono gives 32000.
        long dataLength = pcm.length();
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = new File(wavPath).getParentFile();
            // Creates missing parent folders so FileOutputStream can open the target; if mkdirs
            // fails, the open throws the IOException handled below.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = new FileInputStream(pcm);
            out = new BufferedOutputStream(new FileOutputStream(wavPath));
            out.write(buildHeader(dataLength, sampleRate, channels, bitsPerSample));
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static byte[] buildHeader(long dataLength, int sampleRate, int channels, int bitsPerSample) {
        // Bytes per sample frame across all channels; for example, stereo 16-bit gives 2*16/8 = 4,
        // and at 44100 Hz byteRate is then 176400.
        int blockAlign = channels * bitsPerSample / 8;
        long byteRate = (long) sampleRate * blockAlign;
        byte[] header = new byte[HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        // The RIFF chunk size counts everything after this field: the 36 remaining header bytes
        // plus the data.
        putInt(header, 4, dataLength + 36);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);               // size of the fmt chunk
        putShort(header, 20, 1);              // format 1 = integer PCM
        putShort(header, 22, channels);
        putInt(header, 24, sampleRate);
        putInt(header, 28, byteRate);
        putShort(header, 32, blockAlign);
        putShort(header, 34, bitsPerSample);
        putAscii(header, 36, "data");
        putInt(header, 40, dataLength);
        return header;
    }

    /**
     * Each char is cast to a single byte, so only ASCII tags such as RIFF fit.
     */
    private static void putAscii(byte[] b, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            b[offset + i] = (byte) text.charAt(i);
        }
    }

    /**
     * Only the low 32 bits of value are written, least significant byte first, since the WAV size
     * and rate fields are 32 bits wide.
     */
    private static void putInt(byte[] b, int offset, long value) {
        b[offset] = (byte) (value & 0xff);
        b[offset + 1] = (byte) ((value >> 8) & 0xff);
        b[offset + 2] = (byte) ((value >> 16) & 0xff);
        b[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    private static void putShort(byte[] b, int offset, int value) {
        b[offset] = (byte) (value & 0xff);
        b[offset + 1] = (byte) ((value >> 8) & 0xff);
    }
}
