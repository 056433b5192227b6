/*
 * Filters rows at once; unlike Realm, whose equalTo adds to the same query and returns it, equalTo
 * here returns a new query, leaving this one unchanged.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Part of the in-memory Realm replacement: a query over one model class's rows. */
public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> rows;

    RealmQuery(Realm realm, Class<E> clazz, List<E> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.rows = rows;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return filter(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return filter(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return filter(fieldName, value);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, rows);
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private RealmQuery<E> filter(String fieldName, Object value) {
        List<E> matching = new ArrayList<>();
        for (E row : rows) {
            Object fieldValue = Realm.Schema.get(row, fieldName);
            if (fieldValue instanceof Number && value instanceof Number) {
                if (((Number) fieldValue).longValue() == ((Number) value).longValue()) {
                    matching.add(row);
                }
            } else if (Objects.equals(fieldValue, value)) {
                matching.add(row);
            }
        }
        return new RealmQuery<>(realm, clazz, matching);
    }
}
