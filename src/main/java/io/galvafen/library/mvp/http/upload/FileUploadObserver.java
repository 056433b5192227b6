package io.galvafen.library.mvp.http.upload;

import io.galvafen.library.mvp.util.MainLooper;
import io.reactivex.observers.DisposableObserver;

/**
 * Observer of an upload request that also receives the upload progress (0-100) on the main thread.
 * onNext, onError and onComplete do nothing unless overridden.
 */
public abstract class FileUploadObserver<T> extends DisposableObserver<T> {

    private int mLastProgress = -1;

    /** Upload progress in percent, called on the main thread each time the value changes. */
    public abstract void onProgress(int progress);

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }

    /**
     * Reports {@code bytesWritten} of {@code contentLength}; may be called from any thread. Nothing
     * is reported when the length is unknown or once this observer is disposed.
     */
    public void onProgressChange(long bytesWritten, long contentLength) {
        if (contentLength <= 0 || isDisposed()) {
            return;
        }
        final int progress = (int) Math.min(100, bytesWritten * 100 / contentLength);
        synchronized (this) {
            if (progress == mLastProgress) {
                return;
            }
            mLastProgress = progress;
        }
        MainLooper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDisposed()) {
                    onProgress(progress);
                }
            }
        });
    }
}
