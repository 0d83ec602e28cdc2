/*
 * Runs on the UI thread after the join finishes. It closes the progress dialog, then runs the fade
 * pass from the temporary file when a temp path was set, or opens the joined file in the preview.
 * A missing or empty file goes to ConcatListener.onError.
 */
package com.solvavio.audiocut;

import com.solvavio.util.FileUtils;

import java.io.File;

class ConcatFinishTask implements Runnable {
    final ConcatListener listener;

    ConcatFinishTask(ConcatListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.cutTask.activity.closeDialog();
        if (FileUtils.isNotEmpty(listener.cutTask.tempPath)) {
            File temp = new File(listener.cutTask.tempPath);
            if (temp.exists() && temp.length() > 0) {
                // The kept length is the whole file minus the removed selection, e.g. 60000 -
                // 15000 = 45000 ms.
                listener.cutTask.activity.applyFadeAndSave(listener.cutTask.tempPath,
                        listener.cutTask.outputPath, listener.cutTask.activity.totalDuration -
                                listener.cutTask.activity.selectedDurationMillis);
            } else {
                listener.onError("");
            }
        } else {
            File dst = new File(listener.cutTask.outputPath);
            if (dst.exists() && dst.length() > 0) {
                listener.cutTask.activity.openPreview(listener.cutTask.outputPath,
                        dst.length(), listener.cutTask.activity.totalDuration -
                                listener.cutTask.activity.selectedDurationMillis);
            } else {
                listener.onError("");
            }
        }
    }
}
