package io.galvafen.library.mvp.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Null-safe string checks.
 */
public final class StringUtils {

    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    private StringUtils() {
    }

    /** The text as a String, "" for null. */
    public static String getNonNullString(CharSequence text) {
        return text == null ? "" : text.toString();
    }

    /** True for null or "". */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /** True if the text looks like an e-mail address (name@domain.tld). */
    public static boolean isEmail(CharSequence text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    /** True if both are null or both have the same characters. */
    public static boolean equals(CharSequence a, CharSequence b) {
        return TextUtils.equals(a, b);
    }

    /** True for a non-empty string made only of the digits 0-9. */
    public static boolean isOnlyNumber(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
