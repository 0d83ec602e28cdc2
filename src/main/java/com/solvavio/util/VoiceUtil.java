package com.solvavio.util;

import android.media.MediaPlayer;
import android.util.Base64;
import android.util.Log;

import com.solvavio.audiocut.R;
import com.solvavio.bean.VoiceChangeTypeBean;
import com.solvavio.bean.VoiceTextTypeBean;

import io.microshow.rxffmpeg.RxFFmpegCommandList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Voice effects done with ffmpeg filters (aecho for the reverbs, asetrate + atempo for pitch,
 * atempo for speed), previews played with MediaPlayer, the built-in TTS voices, and the decoding
 * of the app server's replies.
 *
 * processVoice and changeSpeedFitch block the calling thread: with an output path they write that
 * file; without one they render to a temporary WAV and play it until it ends or stopPlay is called.
 */
public class VoiceUtil {

    private static final String TAG = "VoiceUtil";

    /** No effect; the reverb screen previews with this when no type is chosen. */
    private static final int TYPE_ORIGINAL = 0;
    private static final int TYPE_STUDIO = 1;
    private static final int TYPE_KTV = 2;
    private static final int TYPE_SMALL_ROOM = 3;
    private static final int TYPE_HALL = 4;
    private static final int TYPE_CHURCH = 5;
    private static final int TYPE_CONCERT = 6;
    private static final int TYPE_VALLEY = 7;
    private static final int TYPE_ECHO = 8;

    /** Rate that processVoice resamples to before shifting pitch, as its input rate is unknown. */
    private static final int PITCH_RATE = 44100;
    private static final float MIN_FACTOR = 0.1f;
    private static final float MAX_FACTOR = 4f;
    /** Longest wait for a preview whose duration MediaPlayer cannot tell. */
    private static final long MAX_PLAY_MS = 30 * 60 * 1000L;

    private static final Object LOCK = new Object();
    private static CountDownLatch playDone;
    /** Counts stopPlay calls; a preview rendered before the latest stop is not played. */
    private static int stopCount;

    /** The reverb screen's effects, in grid order. */
    public static List<VoiceChangeTypeBean> getTypeList() {
        List<VoiceChangeTypeBean> types = new ArrayList<>();
        types.add(new VoiceChangeTypeBean(TYPE_STUDIO, "录音棚", R.mipmap.voice_type_studio));
        types.add(new VoiceChangeTypeBean(TYPE_KTV, "KTV", R.mipmap.voice_type_ktv));
        types.add(new VoiceChangeTypeBean(TYPE_SMALL_ROOM, "小房间", R.mipmap.voice_type_small_room));
        types.add(new VoiceChangeTypeBean(TYPE_HALL, "大厅", R.mipmap.voice_type_hall));
        types.add(new VoiceChangeTypeBean(TYPE_CHURCH, "教堂", R.mipmap.voice_type_church));
        types.add(new VoiceChangeTypeBean(TYPE_CONCERT, "演唱会", R.mipmap.voice_type_concert));
        types.add(new VoiceChangeTypeBean(TYPE_VALLEY, "山谷", R.mipmap.voice_type_valley));
        types.add(new VoiceChangeTypeBean(TYPE_ECHO, "回声", R.mipmap.voice_type_echo));
        return types;
    }

    /**
     * The built-in TTS voices as a new, changeable list. typeId is the synthesizer's speaker id;
     * speed, pitch and volume start at the synthesizer's middle value 5 (of 0-15).
     */
    public static List<VoiceTextTypeBean> getVoiceTypes() {
        List<VoiceTextTypeBean> types = new ArrayList<>();
        types.add(voice(0, "普通女声", R.mipmap.voice_type_female));
        types.add(voice(1, "普通男声", R.mipmap.voice_type_male));
        types.add(voice(3, "情感男声", R.mipmap.voice_type_emotional_male));
        types.add(voice(4, "情感童声", R.mipmap.voice_type_child));
        return types;
    }

    private static VoiceTextTypeBean voice(int speakerId, String name, int picResId) {
        VoiceTextTypeBean bean = new VoiceTextTypeBean();
        bean.setTypeId(speakerId);
        bean.setName(name);
        bean.setPicResId(picResId);
        bean.setSpeed(5);
        bean.setPitch(5);
        bean.setVolume(5);
        return bean;
    }

    /**
     * Applies the effect type to inputPath (any format ffmpeg reads).
     *
     * @param backgroundPath a second track mixed under the voice, or null
     * @param outputPath     the file to write (format from its extension), or null to play instead
     * @param pitchSemitones pitch shift in semitones, 0 for none
     * @param startSeconds   where in the input to start, 0 for the beginning
     * @param endSeconds     where to stop, 0 (or not after start) for the end
     * @param volume         gain factor, 1 for none
     * @param speed          tempo factor, 1 for none
     * @return true when the file was written, or the preview rendered and played
     */
    public static boolean processVoice(String inputPath, String backgroundPath, String outputPath, int type,
                                       int pitchSemitones, double startSeconds, double endSeconds,
                                       float volume, float speed) {
        int token = currentStopCount();
        List<String> chain = new ArrayList<>();
        String reverb = reverbFilter(type);
        if (reverb != null) {
            chain.add(reverb);
        }
        if (pitchSemitones != 0) {
            chain.add("aresample=" + PITCH_RATE);
            chain.add(pitchFilter(PITCH_RATE, (float) Math.pow(2, pitchSemitones / 12.0), 1f));
        }
        if (volume != 1f) {
            chain.add("volume=" + number(Math.max(0f, volume)));
        }
        String tempo = tempoFilter(clamp(speed));
        if (tempo != null) {
            chain.add(tempo);
        }
        String voiceFilter = chain.isEmpty() ? "anull" : join(chain);

        File previewFile = null;
        String target = outputPath;
        if (target == null) {
            previewFile = createPreviewFile();
            if (previewFile == null) {
                return false;
            }
            target = previewFile.getPath();
        }

        RxFFmpegCommandList cmd = new RxFFmpegCommandList();
        if (startSeconds > 0) {
            cmd.append("-ss");
            cmd.append(number(startSeconds));
        }
        cmd.append("-i");
        cmd.append(inputPath);
        boolean mix = backgroundPath != null && backgroundPath.length() > 0;
        if (mix) {
            cmd.append("-i");
            cmd.append(backgroundPath);
            cmd.append("-filter_complex");
            cmd.append("[0:a]" + voiceFilter + "[v];[v][1:a]amix=inputs=2:duration=first[out]");
            cmd.append("-map");
            cmd.append("[out]");
        } else {
            cmd.append("-af");
            cmd.append(voiceFilter);
        }
        if (endSeconds > startSeconds) {
            cmd.append("-t");
            cmd.append(number(endSeconds - Math.max(0, startSeconds)));
        }
        cmd.append("-vn");
        cmd.append(target);
        return renderAndPlay(cmd.build(), previewFile, token);
    }

    /**
     * Changes the pitch and the speed of a WAV of the given sample rate on their own (factors,
     * 1 = unchanged, clamped to 0.1-4): asetrate shifts the pitch, and atempo restores the length
     * and then applies the speed.
     *
     * @param outputPath the WAV to write, or null to play the result instead
     */
    public static boolean changeSpeedFitch(int sampleRate, String inputPath, String outputPath, float pitch, float speed) {
        int token = currentStopCount();
        String filter = pitchFilter(sampleRate, clamp(pitch), clamp(speed));

        File previewFile = null;
        String target = outputPath;
        if (target == null) {
            previewFile = createPreviewFile();
            if (previewFile == null) {
                return false;
            }
            target = previewFile.getPath();
        }

        RxFFmpegCommandList cmd = new RxFFmpegCommandList();
        cmd.append("-i");
        cmd.append(inputPath);
        cmd.append("-af");
        cmd.append(filter);
        cmd.append("-ar");
        cmd.append(String.valueOf(sampleRate));
        cmd.append(target);
        return renderAndPlay(cmd.build(), previewFile, token);
    }

    /** Stops the preview that is playing, and keeps a preview still rendering from playing. */
    public static void stopPlay() {
        synchronized (LOCK) {
            stopCount++;
            if (playDone != null) {
                playDone.countDown();
            }
        }
    }

    /**
     * Decodes a reply of the app's server: Base64 of UTF-8 text. Returns null for null or text
     * that is not Base64.
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        String compact = text.replaceAll("\\s", "");
        if (compact.length() % 4 != 0 || !compact.matches("[A-Za-z0-9+/]*={0,2}")) {
            return null;
        }
        try {
            return new String(Base64.decode(compact, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String reverbFilter(int type) {
        // aecho=in_gain:out_gain:delays(ms):decays
        switch (type) {
            case TYPE_STUDIO:
                return "aecho=0.8:0.9:40|80:0.3|0.15";
            case TYPE_KTV:
                return "aecho=0.8:0.88:60|120:0.4|0.25";
            case TYPE_SMALL_ROOM:
                return "aecho=0.8:0.9:15|30:0.3|0.2";
            case TYPE_HALL:
                return "aecho=0.8:0.85:100|200|300:0.4|0.3|0.2";
            case TYPE_CHURCH:
                return "aecho=0.8:0.8:250|500|750:0.5|0.35|0.25";
            case TYPE_CONCERT:
                return "aecho=0.8:0.85:80|160|240:0.45|0.3|0.2";
            case TYPE_VALLEY:
                return "aecho=0.8:0.9:600|1200:0.4|0.2";
            case TYPE_ECHO:
                return "aecho=0.8:0.9:1000:0.3";
            default:
                return null;
        }
    }

    /**
     * Pitch by the factor pitch at an unchanged length, then the tempo factor speed: asetrate
     * raises or lowers both pitch and tempo, aresample returns to the rate, and atempo by
     * speed / pitch leaves only the pitch change and the wanted speed.
     */
    private static String pitchFilter(int sampleRate, float pitch, float speed) {
        List<String> chain = new ArrayList<>();
        if (pitch != 1f) {
            chain.add("asetrate=" + Math.round(sampleRate * pitch));
            chain.add("aresample=" + sampleRate);
        }
        String tempo = tempoFilter(speed / pitch);
        if (tempo != null) {
            chain.add(tempo);
        }
        return chain.isEmpty() ? "anull" : join(chain);
    }

    /** atempo takes 0.5-100 per filter, so smaller factors are chained; null for 1. */
    private static String tempoFilter(double factor) {
        if (Math.abs(factor - 1) < 1e-6) {
            return null;
        }
        List<String> chain = new ArrayList<>();
        double rest = factor;
        while (rest < 0.5) {
            chain.add("atempo=0.5");
            rest /= 0.5;
        }
        chain.add("atempo=" + number(Math.min(rest, 100)));
        return join(chain);
    }

    private static boolean renderAndPlay(String[] command, File previewFile, int token) {
        boolean ok = FFmpegRun.run(command);
        if (previewFile == null) {
            return ok;
        }
        try {
            return ok && play(previewFile.getPath(), token);
        } finally {
            previewFile.delete();
        }
    }

    /** Plays the file and returns when it ends, fails, or stopPlay is called. */
    private static boolean play(String path, int token) {
        MediaPlayer mp = new MediaPlayer();
        final CountDownLatch done = new CountDownLatch(1);
        synchronized (LOCK) {
            if (token != stopCount) {
                mp.release();
                return false;
            }
            playDone = done;
        }
        try {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer m) {
                    done.countDown();
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer m, int what, int extra) {
                    done.countDown();
                    return true;
                }
            });
            mp.setDataSource(path);
            mp.prepare();
            mp.start();
            int duration = mp.getDuration();
            done.await(duration > 0 ? duration + 2000L : MAX_PLAY_MS, TimeUnit.MILLISECONDS);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "preview playback failed", e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            synchronized (LOCK) {
                if (playDone == done) {
                    playDone = null;
                }
            }
            mp.release();
        }
    }

    private static int currentStopCount() {
        synchronized (LOCK) {
            return stopCount;
        }
    }

    private static File createPreviewFile() {
        try {
            return File.createTempFile("voice_preview", ".wav");
        } catch (IOException e) {
            Log.w(TAG, "no temp file for the preview", e);
            return null;
        }
    }

    private static float clamp(float factor) {
        return Math.max(MIN_FACTOR, Math.min(MAX_FACTOR, factor));
    }

    private static String number(double value) {
        return String.format(Locale.US, "%.4f", value);
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
