/*
 * Runs on the UI thread once ConvertThread's loop ends. It closes the loading dialog, then either
 * reports the failure or opens a preview screen for the converted files. If a file failed, it
 * checks whether that file has an audio track to choose between the collected error text and a
 * message about audio that cannot be processed.
 */
package com.solvavio.audiocut;

import android.content.Intent;

import com.solvavio.bean.AudioPreviewBean;

import java.io.Serializable;

import app.media.MediaUtils;

class ConvertFinishRunnable implements Runnable {
    final ConvertThread thread;

    ConvertFinishRunnable(ConvertThread convertThread) {
        thread = convertThread;
    }

    @Override
    public void run() {
        thread.activity.closeDialog();
        if (thread.activity.hasConvertError) {
            // The run stops at the first failure, so the failed file follows the converted ones.
            if (MediaUtils.hasAudioTrack(thread.activity.audioList.get(thread.previewList.size()).getPath())) {
                thread.activity.showFailed("异常", thread.activity.convertErrorMessage);
            } else {
                thread.activity.showFailed("异常", "可能是版权方加密的音频，无法在第三方软件进行处理，请更换其它音频。");
            }
        } else {
            // One result opens the single preview and several open the list preview; with zero
            // results nothing is opened.
            if (thread.previewList.size() == 1) {
                Intent intent = new Intent(thread.activity, PreviewActivity.class);
                intent.putExtra("AudioInfoBean", (Serializable) thread.previewList.get(0));
                thread.activity.startActivity(intent);
            } else if (thread.previewList.size() > 1) {
                Intent intent = new Intent(thread.activity, PreviewMultipleActivity.class);
                intent.putExtra("audioPreviewBeanList", (Serializable) thread.previewList);
                thread.activity.startActivity(intent);
            }
        }
    }
}
