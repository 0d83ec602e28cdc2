/*
 * Listens to the second export pass, which mixes the background into the final file. An error
 * deletes both the temp mix and the output and posts message 11; progress goes out as message 10.
 */
package com.solvavio.audiocut;

import android.os.Message;

import com.solvavio.bean.AudioInfoBean;
import com.solvavio.util.FileUtils;

import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;

final class PreviewExportSubscriber extends RxFFmpegSubscriber {
    final ExportThread exportThread;

    PreviewExportSubscriber(final ExportThread exportThread) {
        this.exportThread = exportThread;
    }

    public void onError(String error) {
        FileUtils.deleteFile(this.exportThread.tempPath);
        FileUtils.deleteFile(this.exportThread.outputPath);
        this.exportThread.activity.handler.sendEmptyMessage(11);
    }

    public void onFinish() {
        File outputFile = new File(this.exportThread.outputPath);
        // Message 12 with a new AudioInfoBean goes out only when the output exists and is not
        // empty. Its duration is the timeline end from getMaxEndTime, not a value read from the
        // file.
        if (outputFile.exists() && outputFile.length() > 0L) {
            AudioInfoBean outBean = new AudioInfoBean();
            outBean.setAddDate(System.currentTimeMillis());
            outBean.setDuration((long) this.exportThread.activity.getMaxEndTime());
            outBean.setPath(this.exportThread.outputPath);
            outBean.setSize(outputFile.length());
            Message msg = new Message();
            msg.what = 12;
            msg.obj = outBean;
            this.exportThread.activity.handler.sendMessage(msg);
        }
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
