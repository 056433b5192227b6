package io.realm;

/** Part of the in-memory Realm replacement: what a model class is. */
public interface RealmModel {
}
