package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/** Part of the in-memory Realm replacement: a list field of a model; items added to a stored list are stored too. */
public class RealmList<E> extends ArrayList<E> {
    /** The database a stored list belongs to; null for a list not stored. */
    transient Realm.Store store;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... items) {
        for (E item : items) {
            add(item);
        }
    }

    RealmList(Collection<E> items) {
        super(items);
    }

    /** Adds the item; to a stored list, a stored copy of it. */
    @Override
    public boolean add(E item) {
        return super.add(store == null ? item : store.copyOrUpdate(item));
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(null, Realm.Schema.sorted(this, fieldName, sortOrder));
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }
}
