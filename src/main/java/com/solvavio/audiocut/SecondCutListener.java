/*
 * Clears ffmpegBusy when CutTask's second cut finishes, letting the join run; the other events
 * leave the flag set, so CutTask stops with a failure.
 */
package com.solvavio.audiocut;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

class SecondCutListener implements RxFFmpegInvoke.IFFmpegListener {
    final CutTask cutTask;

    SecondCutListener(CutTask cutTask) {
        this.cutTask = cutTask;
    }

    @Override
    public void onFinish() {
        cutTask.activity.ffmpegBusy = false;
    }

    @Override
    public void onProgress(int progress, long progressTime) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(String message) {
    }
}
