/*
 * Formats a message, drops it when its level is below sLogPriority, and writes it with Log.println
 * in pieces of at most 3000 characters. The overloads without a tag use "KLog". The tag overloads
 * pass their whole varargs array, and format joins its elements with single spaces after
 * formatting each one, turning Throwables into stack traces.
 */
package io.galvafen.library.klog;

import android.util.Log;

/**
 * Small logging front end over android.util.Log that drops messages below a settable priority.
 */
public final class KLog {

    private static final String DEFAULT_TAG = "KLog";
    /** android.util.Log cuts a single entry at about 4 KB, so longer messages are split. */
    private static final int MAX_CHUNK = 3000;

    /**
     * Volatile so a priority set on one thread applies to logging on every other thread. The
     * VERBOSE default passes every level these methods use.
     */
    private static volatile int sLogPriority = Log.VERBOSE;

    private KLog() {
    }

    /**
     * Messages whose level is below {@code priority} (levels as in android.util.Log: 2 verbose,
     * 3 debug, 4 info, 5 warn, 6 error) are dropped. 1 or lower lets everything through.
     */
    public static void setLogPriority(int priority) {
        sLogPriority = priority;
    }

    public static void d(Object msg) {
        log(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void d(String tag, Object... msg) {
        log(Log.DEBUG, tag, (Object) msg);
    }

    public static void i(Object msg) {
        log(Log.INFO, DEFAULT_TAG, msg);
    }

    public static void i(String tag, Object... msg) {
        log(Log.INFO, tag, (Object) msg);
    }

    public static void w(Object msg) {
        log(Log.WARN, DEFAULT_TAG, msg);
    }

    public static void w(String tag, Object... msg) {
        log(Log.WARN, tag, (Object) msg);
    }

    public static void e(Object msg) {
        log(Log.ERROR, DEFAULT_TAG, msg);
    }

    public static void e(String tag, Object... msg) {
        log(Log.ERROR, tag, (Object) msg);
    }

    private static void log(int level, String tag, Object msg) {
        if (level < sLogPriority) {
            return;
        }
        // A null or empty tag falls back to DEFAULT_TAG.
        String realTag = (tag == null || tag.isEmpty()) ? DEFAULT_TAG : tag;
        String text = format(msg);
        // Most messages fit in one entry and are written without splitting.
        if (text.length() <= MAX_CHUNK) {
            Log.println(level, realTag, text);
            return;
        }
        // A 7000-character text is written as three entries of 3000, 3000 and 1000 characters,
        // with the same tag and level.
        for (int start = 0; start < text.length(); start += MAX_CHUNK) {
            int end = Math.min(text.length(), start + MAX_CHUNK);
            Log.println(level, realTag, text.substring(start, end));
        }
    }

    private static String format(Object msg) {
        if (msg instanceof Object[]) {
            Object[] parts = (Object[]) msg;
            // A single element is formatted by itself, so e(tag, exception) prints just the stack
            // trace. Nested arrays are formatted recursively.
            if (parts.length == 1) {
                return format(parts[0]);
            }
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    builder.append(' ');
                }
                builder.append(format(parts[i]));
            }
            return builder.toString();
        }
        if (msg instanceof Throwable) {
            return Log.getStackTraceString((Throwable) msg);
        }
        // String.valueOf writes a null message as "null".
        return String.valueOf(msg);
    }
}
