/*
 * Both methods are static thin wrappers over android.util.Base64, and decode throws
 * IllegalArgumentException on malformed input rather than returning null.
 */
package io.library.android.pay.alipay;

import android.util.Base64;

/**
 * 签名用的 Base64 编解码（解码容许换行，编码不换行）。
 */
public class LibPayBase64Util {

    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
