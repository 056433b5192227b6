package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** Part of the in-memory Realm replacement: the rows a query found, which can be sorted or deleted. */
public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, Realm.Schema.sorted(rows, fieldName, sortOrder));
    }

    /** Deletes the rows from the database (in a write transaction). */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        for (E row : rows) {
            realm.store.delete(row);
        }
        boolean deleted = !rows.isEmpty();
        rows.clear();
        return deleted;
    }
}
