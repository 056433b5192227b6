package io.library.android.pay;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}
}
