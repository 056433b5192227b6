package com.hyphenate;

/**
 * Part of the in-memory stand-in for the Hyphenate IM SDK (not served): the result of an asynchronous
 * call that hands back a value, reported on the SDK's worker thread.
 */
public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
