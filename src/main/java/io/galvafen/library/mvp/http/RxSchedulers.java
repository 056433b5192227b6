package io.galvafen.library.mvp.http;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Thread-switching transformers for network calls.
 */
public final class RxSchedulers {

    private RxSchedulers() {
    }

    /** Subscribes (runs the request) on the io scheduler and delivers results on the main thread. */
    public static <T> ObservableTransformer<T, T> networkRequest() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
