/*
 * Receives the join command's events. Finish and progress are posted to the UI thread as
 * ConcatFinishTask and ProgressUpdateTask. Cancel and error post message 5, which closes the
 * dialog and shows the failure, and delete the output path.
 */
package com.solvavio.audiocut;

import com.solvavio.util.FileUtils;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

class ConcatListener implements RxFFmpegInvoke.IFFmpegListener {
    final CutTask cutTask;

    ConcatListener(CutTask cutTask) {
        this.cutTask = cutTask;
    }

    @Override
    public void onFinish() {
        cutTask.activity.runOnUiThread(new ConcatFinishTask(ConcatListener.this));
    }

    @Override
    public void onProgress(int progress, long progressTimeUs) {
        cutTask.activity.runOnUiThread(new ProgressUpdateTask(ConcatListener.this, progress));
    }

    @Override
    public void onCancel() {
        cutTask.activity.handler.sendEmptyMessage(5);
        FileUtils.deleteFile(cutTask.outputPath);
    }

    @Override
    public void onError(String message) {
        cutTask.activity.handler.sendEmptyMessage(5);
        FileUtils.deleteFile(cutTask.outputPath);
    }
}
