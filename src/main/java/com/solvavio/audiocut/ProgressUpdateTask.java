/*
 * Posted to the UI thread by ConcatListener for each progress report of the join, and writes the
 * percent into the activity's progress dialog only while it is showing.
 */
package com.solvavio.audiocut;

class ProgressUpdateTask implements Runnable {
    final ConcatListener listener;
    final int percent;

    ProgressUpdateTask(ConcatListener listener, int progress) {
        this.listener = listener;
        this.percent = progress;
    }

    @Override
    public void run() {
        if (listener.cutTask.activity.progressDialog != null && listener.cutTask.activity.progressDialog.isShowing()) {
            listener.cutTask.activity.progressDialog.setContentText("进度：" + percent + "%");
        }
    }
}
