/*
 * Runs the middle-removal export on its own thread: cut before the selection, cut after it, then
 * join the two. Each cut is judged by the activity's ffmpegBusy flag, which cutAndSave sets and
 * the cut listener clears in onFinish. If the flag is still set when runCommand returns, the cut
 * has failed: the task posts message 5, deletes that cut's file and stops.
 */
package com.solvavio.audiocut;

import com.solvavio.util.FileUtils;

class CutTask extends Thread {
    final String[] firstCutCommand, secondCutCommand, concatCommand;
    final String firstCutPath, tempPath, secondCutPath, outputPath;
    final AudioCutActivity activity;

    CutTask(AudioCutActivity activity, String[] firstCutCommand, String firstCutPath, String[] secondCutCommand, String secondCutPath, String[] concatCommand, String tempPath, String outputPath) {
        this.activity = activity;
        this.firstCutCommand = firstCutCommand;
        this.firstCutPath = firstCutPath;
        this.secondCutCommand = secondCutCommand;
        this.secondCutPath = secondCutPath;
        this.concatCommand = concatCommand;
        this.tempPath = tempPath;
        this.outputPath = outputPath;
    }

    @Override
    public void run() {
        super.run();
        activity.ffmpegInvoker.runCommand(firstCutCommand, new FirstCutListener(CutTask.this));
        if (activity.ffmpegBusy) {
            activity.handler.sendEmptyMessage(5);
            FileUtils.deleteFile(firstCutPath);
            return;
        } else activity.ffmpegBusy = true;

        activity.ffmpegInvoker.runCommand(secondCutCommand, new SecondCutListener(CutTask.this));
        if (activity.ffmpegBusy) {
            activity.handler.sendEmptyMessage(5);
            FileUtils.deleteFile(secondCutPath);
            return;
        }
        activity.ffmpegInvoker.runCommand(concatCommand, new ConcatListener(CutTask.this));
    }
}
