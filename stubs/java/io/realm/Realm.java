/*
 * Realm instances made for one RealmConfiguration name share a Store held in a static map, so
 * every instance sees the same rows. beginTransaction takes that Store's lock and
 * commitTransaction releases it, so writers to one database wait for each other. Writes copy the
 * given object's fields by reflection into a fresh instance of its class, storing nested models
 * and collections too, and queries hand out those stored instances themselves.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-memory replacement for Realm (served only as a native library for Android devices): each
 * RealmConfiguration name is a database holding copies of the model objects stored in it, per model
 * class, for the life of the app. Writes need a transaction; copyToRealmOrUpdate matches rows by the
 * @PrimaryKey field; queries return the stored objects, so changing them in a transaction changes
 * the database.
 */
public class Realm implements Closeable {
    static final String DEFAULT_REALM_NAME = "default.realm";

    private static Context applicationContext;
    private static final Map<String, Store> stores = new HashMap<>();
    private static final RealmConfiguration DEFAULT_CONFIGURATION = new RealmConfiguration.Builder().build();
    private static final ExecutorService asyncWriter = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Realm async transaction");
        thread.setDaemon(true);
        return thread;
    });

    /** A write for executeTransaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    final Store store;
    private final RealmConfiguration configuration;
    private boolean inTransaction;

    protected Realm() {
        this(DEFAULT_CONFIGURATION);
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = storeFor(configuration);
    }

    /** Sets the databases up for the app; a new app (process) starts with empty databases. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (applicationContext != app) {
            stores.clear();
            applicationContext = app;
        }
    }

    public static Realm getDefaultInstance() {
        return getInstance(DEFAULT_CONFIGURATION);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(configuration);
    }

    private static synchronized Store storeFor(RealmConfiguration configuration) {
        Store store = stores.get(configuration.name);
        if (store != null && store.schemaVersion != configuration.schemaVersion) {
            if (!configuration.deleteRealmIfMigrationNeeded) {
                // Throws IllegalStateException here, where Realm throws
                // RealmMigrationNeededException.
                throw new IllegalStateException("Realm " + configuration.name + " needs a migration from schema version "
                        + store.schemaVersion + " to " + configuration.schemaVersion);
            }
            store = null;
        }
        if (store == null) {
            store = new Store(configuration.schemaVersion);
            stores.put(configuration.name, store);
        }
        return store;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    // ---------------------------------------------------------------- transactions

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.lock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        store.lock.unlock();
    }

    public void cancelTransaction() {
        // Releases the lock exactly as a commit does, so changes made since beginTransaction stay
        // in the Store, unlike Realm, which discards them on cancel.
        commitTransaction();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    /** Runs the write on a background thread with its own instance. */
    public void executeTransactionAsync(Transaction transaction) {
        // Returns nothing, unlike Realm, which hands back a RealmAsyncTask that can cancel the
        // pending write.
        asyncWriter.execute(() -> {
            try (Realm realm = new Realm(configuration)) {
                realm.executeTransaction(transaction);
            }
        });
    }

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    // ---------------------------------------------------------------- writes and queries

    /** Stores a copy of the object as a new row; a row with the same primary key is an error. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkInTransaction();
        Field key = Schema.primaryKey(object.getClass());
        if (key != null && store.find(object.getClass(), key, Schema.get(object, key)) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + Schema.get(object, key));
        }
        return store.insertCopy(object);
    }

    /** Stores a copy of the object, overwriting the row with its primary key if there is one. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (Schema.primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no primary key");
        }
        return store.copyOrUpdate(object);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, store.rows(clazz));
    }

    public void deleteAll() {
        checkInTransaction();
        store.tables.clear();
    }

    @Override
    public void close() {
        if (inTransaction) {
            commitTransaction();
        }
    }

    // ---------------------------------------------------------------- the database

    /** One database: rows per model class. */
    static final class Store {
        final long schemaVersion;
        final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
        final java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();

        Store(long schemaVersion) {
            this.schemaVersion = schemaVersion;
        }

        synchronized <E> List<E> rows(Class<E> clazz) {
            List<E> rows = new ArrayList<>();
            for (Object row : tables.getOrDefault(clazz, new ArrayList<>())) {
                rows.add(clazz.cast(row));
            }
            return rows;
        }

        synchronized Object find(Class<?> clazz, Field key, Object value) {
            for (Object row : tables.getOrDefault(clazz, new ArrayList<>())) {
                if (Objects.equals(Schema.get(row, key), value)) {
                    return row;
                }
            }
            return null;
        }

        synchronized void delete(Object row) {
            List<Object> table = tables.get(row.getClass());
            if (table != null) {
                table.removeIf(stored -> stored == row);
            }
        }

        /** The stored row for object: updated in place when its primary key is found, else a new copy. */
        @SuppressWarnings("unchecked")
        synchronized <E> E copyOrUpdate(E object) {
            Field key = Schema.primaryKey(object.getClass());
            Object existing = key == null ? null : find(object.getClass(), key, Schema.get(object, key));
            if (existing == object || isStored(object)) {
                return object;
            }
            if (existing == null) {
                return insertCopy(object);
            }
            copyFields(object, existing);
            return (E) existing;
        }

        @SuppressWarnings("unchecked")
        synchronized <E> E insertCopy(E object) {
            try {
                java.lang.reflect.Constructor<?> constructor = object.getClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                E copy = (E) constructor.newInstance();
                copyFields(object, copy);
                tables.computeIfAbsent(object.getClass(), k -> new ArrayList<>()).add(copy);
                return copy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Can't store " + object.getClass().getName(), e);
            }
        }

        private boolean isStored(Object object) {
            for (Object row : tables.getOrDefault(object.getClass(), new ArrayList<>())) {
                if (row == object) {
                    return true;
                }
            }
            return false;
        }

        /** Copies every field; model objects and lists of them are stored as well. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private void copyFields(Object from, Object to) {
            for (Field field : Schema.fields(from.getClass())) {
                Object value = Schema.get(from, field);
                if (value instanceof RealmModel) {
                    value = copyOrUpdate(value);
                } else if (value instanceof Collection) {
                    RealmList list = new RealmList();
                    list.store = this;
                    for (Object item : (Collection) value) {
                        list.add(item);
                    }
                    value = list;
                }
                Schema.set(to, field, value);
            }
        }
    }

    /** Reflection over the model classes' fields. */
    static final class Schema {
        private Schema() {
        }

        static List<Field> fields(Class<?> clazz) {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        }

        static Field primaryKey(Class<?> clazz) {
            for (Field field : fields(clazz)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return field;
                }
            }
            return null;
        }

        static Field field(Class<?> clazz, String name) {
            for (Field field : fields(clazz)) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
            throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
        }

        static Object get(Object row, String fieldName) {
            return get(row, field(row.getClass(), fieldName));
        }

        static Object get(Object row, Field field) {
            try {
                return field.get(row);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        static void set(Object row, Field field, Object value) {
            try {
                field.set(row, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A sorted copy of rows by a field, nulls first in ascending order. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        static <E> List<E> sorted(List<E> rows, String fieldName, Sort sortOrder) {
            List<E> sorted = new ArrayList<>(rows);
            Comparator<E> comparator = (a, b) -> {
                Comparable x = (Comparable) get(a, fieldName);
                Comparable y = (Comparable) get(b, fieldName);
                if (x == null || y == null) {
                    return x == y ? 0 : x == null ? -1 : 1;
                }
                return x.compareTo(y);
            };
            sorted.sort(sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
            return sorted;
        }
    }
}
