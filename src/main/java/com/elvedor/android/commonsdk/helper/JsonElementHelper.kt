/*
 * Reads values out of Gson JSON trees without null checks at each call site. Each typed getter
 * first runs checkJsonElementNonNull, so null, JSON null and empty arrays come back as null. Other
 * elements go straight to Gson's conversion, and its exceptions are not caught here.
 * safelyJsonParse is the only function here that turns empty or malformed text into null instead
 * of throwing.
 */
package com.elvedor.android.commonsdk.helper

import android.text.TextUtils
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser

// Treats null, JsonNull and an empty array as having no value.
fun JsonElement?.checkJsonElementNonNull(): Boolean {
    // Gson compares arrays by their elements, so any empty array equals the freshly parsed "[]".
    // An empty object {} still counts as a value.
    if (this == null || this == JsonParser().parse("[]") || this == JsonNull.INSTANCE) {
        return false
    }
    return true
}

fun JsonElement?.rawString(): String? {
    // Only arrays and objects are serialized back to JSON text; primitives, JSON null and null all
    // give null.
    val raw = when {
        this is JsonArray -> {
            asJsonArray.toString()
        }
        this is JsonObject -> {
            asJsonObject.toString()
        }
        else -> {
            null
        }
    }
    return raw
}

fun JsonElement?.stringValue(): String? {
    val value = if (checkJsonElementNonNull()) {
        this?.asString
    } else {
        null
    }
    return value
}

fun JsonElement?.booleanValue(): Boolean? {
    val value = if (checkJsonElementNonNull()) {
        this?.asBoolean
    } else {
        null
    }
    return value
}

fun JsonElement?.intValue(): Int? {
    val value = if (checkJsonElementNonNull()) {
        this?.asInt
    } else {
        null
    }
    return value
}

fun JsonElement?.longValue(): Long? {
    val value = if (checkJsonElementNonNull()) {
        this?.asLong
    } else {
        null
    }
    return value
}

fun JsonElement?.doubleValue(): Double? {
    val value = if (checkJsonElementNonNull()) {
        this?.asDouble
    } else {
        null
    }
    return value
}

fun JsonElement?.floatValue(): Float? {
    val value = if (checkJsonElementNonNull()) {
        this?.asFloat
    } else {
        null
    }
    return value
}

fun safelyJsonParse(json: String?): JsonElement? {
    val inOut = try {
        // TextUtils.isEmpty is true for both null and "", so neither reaches the parser, and parse
        // failures are caught below as null.
        if (TextUtils.isEmpty(json)) {
            null
        } else {
            JsonParser().parse(json)
        }
    } catch (e: Exception) {
        null
    }
    return inOut
}

fun JsonElement?.jsonArrayValue(): JsonArray? {
    val jsonArrayInOut = if (this is JsonArray && checkJsonElementNonNull()) {
        asJsonArray
    } else {
        null
    }
    return jsonArrayInOut
}

fun JsonElement?.jsonObjectValue(): JsonObject? {
    val jsonObjectInOut = if (this is JsonObject && checkJsonElementNonNull()) {
        asJsonObject
    } else {
        null
    }
    return jsonObjectInOut
}
