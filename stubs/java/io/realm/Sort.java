package io.realm;

/** Part of the in-memory Realm replacement: sort order. */
public enum Sort {
    ASCENDING, DESCENDING
}
