package io.realm.internal;

/**
 * Part of the in-memory Realm replacement: the interface of Realm's generated proxy subclasses, which
 * model classes written in transformed shape test for; the replacement makes no proxies.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
