/*
 * Converts the activity's files one at a time on a worker thread. For each file it picks a unique
 * name in MyApplication.tempDir, builds the command from the current selections and runs it with a
 * ConvertSubscriber. It stops after the first failure and always ends by posting
 * ConvertFinishRunnable to the UI thread.
 */
package com.solvavio.audiocut;

import com.solvavio.bean.AudioInfoBean;
import com.solvavio.util.FileUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.media.TimeFormatter;

class ConvertThread extends Thread {
    final List previewList;

    final AudioFormatConvertActivity activity;

    ConvertThread(AudioFormatConvertActivity audioFormatConvertActivity, List previewList) {
        this.activity = audioFormatConvertActivity;
        this.previewList = previewList;
    }

    @Override
    public void run() {
        super.run();
        // Used only as a set of names already taken during this run.
        Map<String,String> newNameMap = new HashMap<>();
        for (AudioInfoBean audioInfoBean : activity.audioList) {
            String inputFile = audioInfoBean.getPath();
            String newFileName = MyApplication.buildUniqueFileName(audioInfoBean.getDisplayNameNoSuffix(), activity.formatName);
            if (newNameMap.containsKey(newFileName)){
                // On a clash, the current millisecond is prefixed; for example "song.mp3" might
                // become "047song.mp3".
                newFileName = TimeFormatter.formatDate("SSS", new Date())+newFileName;
            }
            newNameMap.put(newFileName,newFileName);
            String outputPath = FileUtils.resolveFilePath(MyApplication.tempDir, newFileName);
            String[] command = activity.buildCommand(
                    inputFile,
                    outputPath,
                    activity.sampleRateValue,
                    activity.bitrateValue,
                    activity.channelValue,
                    activity.formatCodec);
            // The flag check right after this call relies on the subscriber's callbacks having
            // already run by the time runCommand returns.
            activity.ffmpegInvoke.runCommand(command, new ConvertSubscriber(this,outputPath, audioInfoBean, newFileName));
            if (activity.hasConvertError) {//一旦结果失败，停止循环
                break;
            }
        }
        activity.runOnUiThread(new ConvertFinishRunnable(this));
    }
}
