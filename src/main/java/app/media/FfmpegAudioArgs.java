package app.media;

import android.text.TextUtils;

import io.microshow.rxffmpeg.RxFFmpegCommandList;

/**
 * FFmpeg arguments for re-encoding an audio file.
 */
public class FfmpegAudioArgs {

    /**
     * "-i input [-ar sampleRate] [-ab bitRate] [-ac channels] [-acodec codec] output". Null or
     * empty options are left out, so FFmpeg picks them from the output's extension and the input.
     * The output goes last so every option applies to it.
     */
    public static String[] buildAudioArgs(String input, String output, String sampleRate, String bitRate,
                                          String channels, String codec) {
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(input);
        if (!TextUtils.isEmpty(sampleRate)) {
            cmdlist.append("-ar");
            cmdlist.append(sampleRate);
        }
        if (!TextUtils.isEmpty(bitRate)) {
            cmdlist.append("-ab");
            cmdlist.append(bitRate);
        }
        if (!TextUtils.isEmpty(channels)) {
            cmdlist.append("-ac");
            cmdlist.append(channels);
        }
        if (!TextUtils.isEmpty(codec)) {
            cmdlist.append("-acodec");
            cmdlist.append(codec);
        }
        cmdlist.append(output);
        return cmdlist.build();
    }
}
