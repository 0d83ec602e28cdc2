/*
 * Runs on the main looper after a background extraction finishes. It hands the decoded bitmaps to
 * the view and redraws, or recycles them if the view was released or a newer request has replaced
 * this one.
 */
package com.widget.videoview;

import android.graphics.Bitmap;

import java.util.List;

class FrameDeliverTask implements Runnable {
    final FrameExtractTask task;
    final List<Bitmap> frames;

    FrameDeliverTask(FrameExtractTask task, List<Bitmap> frames) {
        this.task = task;
        this.frames = frames;
    }

    @Override
    public void run() {
        if (task.view.released || task.requestId != task.view.requestId) {
            task.view.recycleBitmaps(frames);
            return;
        }
        // clearFrames recycles the old thumbnails before the new list takes their place.
        task.view.clearFrames();
        task.view.frames.addAll(frames);
        task.view.invalidate();
    }
}
