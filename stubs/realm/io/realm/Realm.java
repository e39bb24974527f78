// Stand-in for Realm's io.realm.Realm: Realm is served, but its native library is built for Android
// devices only and cannot load on the JVM. This is an in-process object store behind the members the
// SDK calls: one store per configuration name for the life of the process, one lock over all of
// them, write transactions that roll back when they throw, @Required fields checked on commit.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class Realm implements Closeable {

    /** The one lock over every store; a write transaction holds it from start to end. */
    static final ReentrantLock LOCK = new ReentrantLock();
    private static final Map<String, Store> stores = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    final Store store;
    private final Set<Class<?>> schema;
    private boolean closed;

    private Realm(Store store, Set<Class<?>> schema) {
        this.store = store;
        this.schema = schema;
    }

    /** The stores live in memory, so there are no files to set up. */
    public static void init(Context context) {
    }

    /** Opens the configuration's store, made empty on first use; another key than its own fails. */
    public static Realm getInstance(RealmConfiguration configuration) {
        LOCK.lock();
        try {
            Store store = stores.get(configuration.name);
            if (store == null) {
                store = new Store(configuration.encryptionKey);
                stores.put(configuration.name, store);
            } else if (!Arrays.equals(store.key, configuration.encryptionKey)) {
                throw new IllegalStateException("Realm '" + configuration.name + "' is encrypted with another key");
            }
            store.open++;
            return new Realm(store, configuration.schema);
        } finally {
            LOCK.unlock();
        }
    }

    /** Drops the configuration's store and its data; not while an instance of it is open. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        LOCK.lock();
        try {
            Store store = stores.get(configuration.name);
            if (store != null && store.open > 0)
                throw new IllegalStateException("Realm '" + configuration.name + "' is still open");
            return stores.remove(configuration.name) != null;
        } finally {
            LOCK.unlock();
        }
    }

    /** Runs the transaction holding the lock; if it throws, or leaves a @Required field null, every change is undone. */
    public void executeTransaction(Transaction transaction) {
        LOCK.lock();
        try {
            if (store.writer != null) throw new IllegalStateException("A write transaction is already running");
            Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
            Map<RealmObject, Object[]> values = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : store.tables.entrySet()) {
                tables.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (RealmObject row : table.getValue()) values.put(row, Store.values(row));
            }
            store.writer = Thread.currentThread();
            try {
                transaction.execute(this);
                store.checkRequired();
            } catch (RuntimeException | Error e) {
                store.tables.clear();
                store.tables.putAll(tables);
                for (Map.Entry<RealmObject, Object[]> row : values.entrySet()) Store.restore(row.getKey(), row.getValue());
                throw e;
            } finally {
                store.writer = null;
            }
        } finally {
            LOCK.unlock();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(store, inSchema(type));
    }

    /** A new row of a table without a primary key. */
    public <E extends RealmObject> E createObject(Class<E> type) {
        return store.create(inSchema(type), null, false);
    }

    /** A new row with the given primary key value. */
    public <E extends RealmObject> E createObject(Class<E> type, Object primaryKeyValue) {
        return store.create(inSchema(type), primaryKeyValue, true);
    }

    /** Stores a copy of the object, or copies it over the stored row with the same primary key. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        Class<E> type = (Class<E>) inSchema(object.getClass());
        Field key = Store.primaryKey(type);
        if (key == null) throw new IllegalArgumentException(type.getSimpleName() + " has no primary key");
        Object keyValue = Store.get(key, object);
        E row = store.find(type, key, keyValue);
        if (row == null) row = store.create(type, keyValue, true);
        Store.restore(row, Store.values(object));
        return row;
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> rows = new ArrayList<>();
        for (E object : objects) rows.add(copyToRealmOrUpdate(object));
        return rows;
    }

    /** Copies of the rows that are not tied to the store. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> rows) {
        List<E> copies = new ArrayList<>();
        for (E row : rows) {
            E copy = (E) Store.newRow(row.getClass());
            Store.restore(copy, Store.values(row));
            copies.add(copy);
        }
        return copies;
    }

    @Override
    public void close() {
        LOCK.lock();
        try {
            if (!closed) store.open--;
            closed = true;
        } finally {
            LOCK.unlock();
        }
    }

    private <T> Class<T> inSchema(Class<T> type) {
        if (!schema.isEmpty() && !schema.contains(type))
            throw new IllegalArgumentException(type.getSimpleName() + " is not part of this Realm's schema");
        return type;
    }

    /** The rows of one configuration name, table by table. */
    static class Store {
        final byte[] key;
        final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        int open;
        Thread writer;

        Store(byte[] key) {
            this.key = key;
        }

        List<RealmObject> table(Class<?> type) {
            return tables.computeIfAbsent(type, t -> new ArrayList<>());
        }

        void checkWrite() {
            if (writer != Thread.currentThread())
                throw new IllegalStateException("Changes to a Realm need a write transaction");
        }

        <E extends RealmObject> E create(Class<E> type, Object keyValue, boolean keyed) {
            checkWrite();
            Field key = primaryKey(type);
            if (keyed != (key != null))
                throw new IllegalArgumentException(type.getSimpleName() + (keyed ? " has no primary key" : " needs a primary key value"));
            if (key != null && find(type, key, keyValue) != null)
                throw new IllegalArgumentException(type.getSimpleName() + " already holds primary key " + keyValue);
            E row = newRow(type);
            if (key != null) set(key, row, keyValue);
            row.store = this;
            table(type).add(row);
            return row;
        }

        <E extends RealmObject> E find(Class<E> type, Field key, Object keyValue) {
            for (RealmObject row : table(type))
                if (Objects.equals(get(key, row), keyValue)) return type.cast(row);
            return null;
        }

        void delete(RealmObject row) {
            checkWrite();
            table(row.getClass()).remove(row);
        }

        void checkRequired() {
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet())
                for (Field field : fields(table.getKey()))
                    if (field.isAnnotationPresent(Required.class))
                        for (RealmObject row : table.getValue())
                            if (get(field, row) == null)
                                throw new IllegalArgumentException("Required field '" + field.getName() + "' of "
                                        + table.getKey().getSimpleName() + " is null");
        }

        static Object[] values(RealmObject row) {
            List<Field> fields = fields(row.getClass());
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) values[i] = get(fields.get(i), row);
            return values;
        }

        static void restore(RealmObject row, Object[] values) {
            List<Field> fields = fields(row.getClass());
            for (int i = 0; i < values.length; i++) set(fields.get(i), row, values[i]);
        }

        /** The value of a field named in a query. */
        static Object value(RealmObject row, String fieldName) {
            for (Field field : fields(row.getClass()))
                if (field.getName().equals(fieldName)) return get(field, row);
            throw new IllegalArgumentException(row.getClass().getSimpleName() + " has no field '" + fieldName + "'");
        }

        /** The table's own fields, from the row class up to RealmObject. */
        static List<Field> fields(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = type; c != RealmObject.class; c = c.getSuperclass())
                for (Field field : c.getDeclaredFields())
                    if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
            return fields;
        }

        static Field primaryKey(Class<?> type) {
            for (Field field : fields(type))
                if (field.isAnnotationPresent(PrimaryKey.class)) return field;
            return null;
        }

        static <E> E newRow(Class<E> type) {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type.getName() + " needs a public no-argument constructor", e);
            }
        }

        static Object get(Field field, Object row) {
            try {
                return field.get(row);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        static void set(Field field, Object row, Object value) {
            try {
                field.set(row, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
