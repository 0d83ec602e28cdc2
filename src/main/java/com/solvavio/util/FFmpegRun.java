package com.solvavio.util;

import android.util.Log;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

/** Runs one ffmpeg command on the calling thread through RxFFmpeg and tells whether it finished. */
final class FFmpegRun {

    private static final String TAG = "FFmpegRun";

    private FFmpegRun() {
    }

    /** Blocks until ffmpeg ends; true on a normal finish, false on an error or a cancel. */
    static boolean run(String[] command) {
        final boolean[] finished = {false};
        RxFFmpegInvoke.getInstance().runCommand(command, new RxFFmpegInvoke.IFFmpegListener() {
            @Override
            public void onFinish() {
                finished[0] = true;
            }

            @Override
            public void onProgress(int progress, long progressTime) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(String message) {
                Log.w(TAG, "ffmpeg failed: " + message);
            }
        });
        return finished[0];
    }
}
