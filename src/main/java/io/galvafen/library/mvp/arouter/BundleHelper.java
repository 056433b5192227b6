package io.galvafen.library.mvp.arouter;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * Chained builder that fills one Bundle, used for ARouter extras.
 */
public class BundleHelper {

    private final Bundle bundle = new Bundle();

    public BundleHelper putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleHelper putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public BundleHelper putParcelable(String key, Parcelable value) {
        bundle.putParcelable(key, value);
        return this;
    }

    /**
     * Returns the filled Bundle itself, not a copy.
     */
    public Bundle build() {
        return bundle;
    }
}
