package io.library.android.net;

public final class R {
    private R() {
    }
}
