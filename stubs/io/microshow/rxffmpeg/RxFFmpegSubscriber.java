// A replacement for RxFFmpeg's RxFFmpegSubscriber, written from its callers: receives a command's progress,
// its end or its error; dispose() stops a running command and reports onCancel().
package io.microshow.rxffmpeg;

import io.reactivex.rxjava3.core.FlowableSubscriber;
import io.reactivex.rxjava3.disposables.Disposable;

import org.reactivestreams.Subscription;

public abstract class RxFFmpegSubscriber implements FlowableSubscriber<long[]>, Disposable {
    private Subscription subscription;
    private boolean done;

    public abstract void onFinish();

    /** progress in percent, progressTime in milliseconds of output. */
    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);

    @Override
    public final void onSubscribe(Subscription s) {
        subscription = s;
        s.request(Long.MAX_VALUE);
    }

    @Override
    public final void onNext(long[] progress) {
        onProgress((int) progress[0], progress[1]);
    }

    @Override
    public final void onComplete() {
        done = true;
        onFinish();
    }

    @Override
    public final void onError(Throwable t) {
        done = true;
        onError(t.getMessage());
    }

    @Override
    public void dispose() {
        if (done) return;
        done = true;
        if (subscription != null) subscription.cancel();
        onCancel();
    }

    @Override
    public boolean isDisposed() {
        return done;
    }
}
