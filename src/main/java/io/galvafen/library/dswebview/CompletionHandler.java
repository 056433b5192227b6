package io.galvafen.library.dswebview;

/**
 * Hands the result of an asynchronous JavaScript-bridge method back to the page's callback.
 */
public interface CompletionHandler<T> {

    /**
     * Sends the final value to the page; the callback is removed afterwards.
     */
    void complete(T retValue);

    /**
     * Finishes without a value (the page receives null).
     */
    void complete();

    /**
     * Sends an intermediate value; the callback stays registered for later calls.
     */
    void setProgressData(T value);
}
