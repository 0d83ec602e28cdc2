/* Stand-in for the RxFFmpeg library (io.microshow.rxffmpeg), which no registry serves: a listener
 * for one ffmpeg run that can be passed to RxFFmpegInvoke.runCommand or subscribed to the
 * Flowable of RxFFmpegInvoke.runCommandRxJava. Items become onProgress/onFinish/onCancel, and a
 * stream error becomes onError(String). dispose() cancels the subscribed run. */
package io.microshow.rxffmpeg;

import io.reactivex.subscribers.DisposableSubscriber;

public abstract class RxFFmpegSubscriber extends DisposableSubscriber<RxFFmpegProgress> implements RxFFmpegInvoke.IFFmpegListener {

    @Override
    public void onNext(RxFFmpegProgress progress) {
        switch (progress.state) {
            case RxFFmpegProgress.STATE_FINISH:
                onFinish();
                break;
            case RxFFmpegProgress.STATE_CANCEL:
                onCancel();
                break;
            default:
                onProgress(progress.progress, progress.progressTime);
                break;
        }
    }

    @Override
    public void onError(Throwable throwable) {
        onError(throwable.getMessage());
    }

    @Override
    public void onComplete() {
    }
}
