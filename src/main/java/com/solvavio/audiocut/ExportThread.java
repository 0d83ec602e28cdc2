/*
 * Runs an export off the main thread in one or two FFmpeg passes. Without a background, the clip
 * mix goes straight to the output path. With one, the clips are first mixed into the temp path,
 * and a second pass mixes that with the looping background into the output. Results reach the
 * screen as handler messages.
 */
package com.solvavio.audiocut;

import android.os.Message;

import com.solvavio.bean.AudioInfoBean;

import java.io.File;

final class ExportThread extends Thread {
    final AudioMixActivity activity;
    final String outputPath;
    final String tempPath;

    ExportThread(final AudioMixActivity activity, final String outputPath, final String tempPath) {
        this.activity = activity;
        this.outputPath = outputPath;
        this.tempPath = tempPath;
    }

    public void run() {
        super.run();
        String[] mixCommand;
        String[] backgroundMixCommand;
        if (this.activity.extraBean == null) {
            mixCommand = this.activity.buildMixCommand(this.outputPath, this.activity.outputFormat);
            backgroundMixCommand = null;
        } else {
            mixCommand = this.activity.buildMixCommand(this.tempPath, this.activity.outputFormat);
            backgroundMixCommand = this.activity.buildBgMixCommand(this.tempPath, this.activity.extraBean.getPath(), this.outputPath, this.activity.outputFormat);
        }

        this.activity.ffmpeg.runCommand(mixCommand, new MixProgressSubscriber(this));

        // Going on needs converting to have been cleared by the first pass's onFinish; after an
        // error it stays true and nothing more happens here.
        if (!this.activity.converting) {
            if (backgroundMixCommand == null) {
                File outputFile = new File(this.outputPath);
                if (outputFile.exists() && outputFile.length() > 0L) {
                    AudioInfoBean outBean = new AudioInfoBean();
                    outBean.setAddDate(System.currentTimeMillis());
                    // The duration is taken from the timeline end, not measured from the file.
                    outBean.setDuration((long) this.activity.getMaxEndTime());
                    outBean.setPath(this.outputPath);
                    outBean.setSize(outputFile.length());
                    Message msg = new Message();
                    msg.what = 12;
                    msg.obj = outBean;
                    this.activity.handler.sendMessage(msg);
                }
            } else {
                this.activity.ffmpeg.runCommand(backgroundMixCommand, new PreviewExportSubscriber(this));
            }
        }
    }
}
