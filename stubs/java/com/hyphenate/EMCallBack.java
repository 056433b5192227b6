package com.hyphenate;

/**
 * Part of the in-memory stand-in for the Hyphenate IM SDK (not served): the result of an asynchronous
 * call, reported on the SDK's worker thread.
 */
public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
