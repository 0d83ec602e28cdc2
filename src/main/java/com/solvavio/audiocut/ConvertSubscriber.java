/*
 * Receives FFmpeg callbacks for one file. On success it appends an AudioPreviewBean for the output
 * to the thread's preview list. Otherwise it sets the activity's error flag, deletes the partial
 * output and prefixes the file title to the error text. Progress is forwarded to the UI thread.
 */
package com.solvavio.audiocut;

import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.AudioPreviewBean;
import com.solvavio.util.FileUtils;

import app.media.RegexUtils;

import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;

class ConvertSubscriber extends RxFFmpegSubscriber {
    final AudioInfoBean audioInfo;
    final String outputPath;
    final String outputName;

    final ConvertThread thread;

    ConvertSubscriber(ConvertThread convertThread, String outputPath, AudioInfoBean audioInfoBean, String newFileName) {
        this.thread = convertThread;
        this.outputPath = outputPath;
        this.audioInfo = audioInfoBean;
        this.outputName = newFileName;
    }

    @Override
    public void onCancel() {
        // Cancel and error are handled identically. The flag set here makes ConvertThread stop its
        // loop, and the deleted file keeps a partial output from being left in the temp directory.
        thread.activity.hasConvertError = true;
        FileUtils.deleteFile(outputPath);
        thread.activity.convertErrorMessage = audioInfo.getTitle() + "，" + thread.activity.convertErrorMessage;
    }

    @Override
    public void onError(String message) {
        thread.activity.hasConvertError = true;
        FileUtils.deleteFile(outputPath);
        thread.activity.convertErrorMessage = audioInfo.getTitle() + "，" + thread.activity.convertErrorMessage;
    }

    @Override
    public void onFinish() {
        File tempFile = new File(outputPath);
        // A run that ends without a non-empty output file is treated as an error, so ConvertThread
        // also stops in that case.
        if (!tempFile.exists() || tempFile.length() <= 0) {
            onError("");//调用失败方法 走上面的流程
        } else {
            AudioPreviewBean previewBean = new AudioPreviewBean();
            previewBean.setAddDate(System.currentTimeMillis());
            previewBean.setDuration(audioInfo.getDuration());//时长保持原音频
            previewBean.setPath(outputPath);//文件路径
            previewBean.setSuffix(thread.activity.formatName);//后缀名改成新格式
            previewBean.setSize(tempFile.length());//文件大小改成新的
            // The greedy group captures everything before the last dot; for "a.b.mp3" the title
            // becomes "a.b".
            previewBean.setTitle(RegexUtils.extractLastGroup("(.*)\\.", outputName));//最后一个.点号之前
            thread.previewList.add(previewBean);
        }
    }

    @Override
    public void onProgress(int progress, long progressTime) {
        // Callbacks arrive off the UI thread, so the dialog update is posted through
        // runOnUiThread.
        thread.activity.runOnUiThread(new ProgressRunnable(this,progress));
    }
}
