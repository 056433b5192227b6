package io.galvafen.library.mvp.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Null-safe reads of Gson JsonElements: each returns null when the value is missing or does not fit.
 */
public final class JsonElementHelper {

    private JsonElementHelper() {
    }

    /** A primitive as its string form, an object/array as its JSON text, null for null/JsonNull. */
    public static String stringValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        return element.toString();
    }

    /** The element if it is a JSON object, otherwise null. */
    public static JsonObject jsonObjectValue(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        return element.getAsJsonObject();
    }

    /** A number, or a string holding a whole number, as Long; otherwise null. */
    public static Long longValue(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return null;
        }
        try {
            if (primitive.isNumber()) {
                return primitive.getAsNumber().longValue();
            }
            return Long.parseLong(primitive.getAsString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
