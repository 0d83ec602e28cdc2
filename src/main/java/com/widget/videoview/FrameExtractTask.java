/*
 * Background half of thumbnail loading: it runs on the view's executor, decodes frames for the
 * captured path and duration, then posts them to the main looper inside a FrameDeliverTask.
 * requestId records which extraction request started this task, so results that arrive late can be
 * dropped.
 */
package com.widget.videoview;

import android.graphics.Bitmap;

import java.util.List;

class FrameExtractTask implements Runnable {
    final VideoFrameRangeSelectorView view;
    final String path;
    final long duration;
    final int requestId;

    FrameExtractTask(VideoFrameRangeSelectorView view, String path, long duration, int requestId) {
        this.view = view;
        this.path = path;
        this.duration = duration;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        List<Bitmap> frames = view.extractFrames(path, duration);
        view.mainHandler.post(new FrameDeliverTask(this, frames));
    }
}
