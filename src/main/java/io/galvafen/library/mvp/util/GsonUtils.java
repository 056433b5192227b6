/*
 * Serializes with one shared Gson and offers two fromJson overloads, the Type one for generic
 * targets such as a TypeToken's getType(); parse failures are logged under the "GsonUtils" tag.
 */
package io.galvafen.library.mvp.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import io.galvafen.library.klog.KLog;

/**
 * One shared Gson instance; parsing returns null for null, empty or malformed JSON.
 */
public final class GsonUtils {

    private static final Gson GSON = new Gson();

    private GsonUtils() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // The JSON text "null" also parses to null, so a null result does not tell a malformed
        // input from a literal null.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            KLog.w("GsonUtils", "cannot parse json as " + type, e);
            return null;
        }
    }

    public static <T> T fromJson(String json, Type type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Unlike the Class overload, the result is cast unchecked to T, so a Type that does
            // not match T fails only where the value is used.
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            KLog.w("GsonUtils", "cannot parse json as " + type, e);
            return null;
        }
    }
}
