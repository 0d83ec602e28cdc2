/* Stand-in for the RxFFmpeg library (io.microshow.rxffmpeg), which no registry serves: one item of
 * RxFFmpegInvoke.runCommandRxJava, a progress step, the finish, or the cancel of an ffmpeg run.
 * RxFFmpegSubscriber turns these into the listener callbacks. */
package io.microshow.rxffmpeg;

public class RxFFmpegProgress {

    public static final int STATE_PROGRESS = 0;
    public static final int STATE_FINISH = 1;
    public static final int STATE_CANCEL = 2;

    /** One of the STATE_ constants. */
    public int state;
    /** Percent done, 0 to 100. */
    public int progress;
    /** ffmpeg's output time so far, in microseconds. */
    public long progressTime;

    public RxFFmpegProgress(int state, int progress, long progressTime) {
        this.state = state;
        this.progress = progress;
        this.progressTime = progressTime;
    }
}
