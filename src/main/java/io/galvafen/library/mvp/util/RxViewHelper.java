package io.galvafen.library.mvp.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Cancellable;

/**
 * Turns view events into Observables.
 */
public final class RxViewHelper {

    /** Quiet time after the last keystroke before the text is emitted. */
    private static final long TEXT_CHANGE_DEBOUNCE_MS = 500;

    private RxViewHelper() {
    }

    /**
     * Emits the EditText's text after each change, once typing has paused for 500 ms (on a
     * background scheduler; observe on the main thread for UI work). The watcher is removed on
     * dispose.
     */
    public static Observable<String> createTextChangeObservable(final EditText editText) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) {
                final TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        emitter.onNext(s.toString());
                    }
                };
                editText.addTextChangedListener(watcher);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        editText.removeTextChangedListener(watcher);
                    }
                });
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(AndroidSchedulers.mainThread())
                .debounce(TEXT_CHANGE_DEBOUNCE_MS, TimeUnit.MILLISECONDS);
    }
}
