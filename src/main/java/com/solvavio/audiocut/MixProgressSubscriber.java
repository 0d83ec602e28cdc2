/*
 * Listens to the first FFmpeg pass of an export. On error it deletes the file that pass was
 * writing, the output or the temp mix depending on whether a background is set, and posts message
 * 11. Progress goes out as message 10, and onFinish clears converting so ExportThread may
 * continue.
 */
package com.solvavio.audiocut;

import android.os.Message;

import com.solvavio.util.FileUtils;

import io.microshow.rxffmpeg.RxFFmpegSubscriber;

final class MixProgressSubscriber extends RxFFmpegSubscriber {
    final ExportThread exportThread;

    MixProgressSubscriber(final ExportThread exportThread) {
        this.exportThread = exportThread;
    }

    public void onError(String error) {
        if (this.exportThread.activity.extraBean == null) {
            FileUtils.deleteFile(this.exportThread.outputPath);
        } else {
            FileUtils.deleteFile(this.exportThread.tempPath);
        }

        this.exportThread.activity.handler.sendEmptyMessage(11);
    }

    public void onFinish() {
        this.exportThread.activity.converting = false;
    }

    public void onProgress(int progress, long elapsed) {
        Message msg = new Message();
        msg.what = 10;
        msg.obj = (long) progress;
        this.exportThread.activity.handler.sendMessage(msg);
    }

    public void onCancel() {
    }
}
