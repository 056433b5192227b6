package io.realm;

/** Part of the in-memory Realm replacement: base class of the model classes. */
public abstract class RealmObject implements RealmModel {
}
