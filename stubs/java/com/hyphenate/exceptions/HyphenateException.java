package com.hyphenate.exceptions;

/** Part of the IM SDK stand-in: a failed synchronous call, with its EMError code. */
public class HyphenateException extends Exception {
    private final int errorCode;

    public HyphenateException(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
