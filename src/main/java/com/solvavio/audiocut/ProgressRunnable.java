/*
 * Shows one FFmpeg progress update as the loading dialog title, prefixed with the title of the
 * file being converted.
 */
package com.solvavio.audiocut;

class ProgressRunnable implements Runnable {
    final int progress;
    final ConvertSubscriber subscriber;

    ProgressRunnable(ConvertSubscriber convertSubscriber,int progress) {
        this.subscriber = convertSubscriber;
        this.progress = progress;
    }

    @Override
    public void run() {
        // Updates are dropped when no dialog is showing or the value is outside 1 to 100; a value
        // of 42 for "song" shows "song : 42%".
        if (subscriber.thread.activity.loadingDialog != null && subscriber.thread.activity.loadingDialog.isShowing() & (progress > 0 && progress <= 100)) {
            subscriber.thread.activity.loadingDialog.setTitleText(subscriber.audioInfo.getTitle() + " : " + progress + "%");
        }
    }
}
