package io.library.android.loading;

public final class R {
    private R() {
    }
}
