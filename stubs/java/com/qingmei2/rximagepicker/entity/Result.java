// Stand-in for RxImagePicker's Result (com.github.qingmei2:rximagepicker, not served).
package com.qingmei2.rximagepicker.entity;

import android.net.Uri;

/** One file chosen in a picker. */
public class Result {
    private final Uri uri;

    public Result(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
