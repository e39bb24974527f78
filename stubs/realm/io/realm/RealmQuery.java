// Stand-in for Realm's io.realm.RealmQuery (see io.realm.Realm): conditions on a table's fields,
// all of which a row must meet.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Realm.Store store;
    private final Class<E> type;
    private final List<Predicate<RealmObject>> conditions = new ArrayList<>();

    RealmQuery(Realm.Store store, Class<E> type) {
        this.store = store;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(row -> Objects.equals(Realm.Store.value(row, fieldName), value));
        return this;
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        conditions.add(row -> Realm.Store.value(row, fieldName) != null);
        return this;
    }

    /** The stored rows that meet every condition, in the order they were stored. */
    public RealmResults<E> findAll() {
        List<E> rows = new ArrayList<>();
        Realm.LOCK.lock();
        try {
            for (RealmObject row : store.table(type))
                if (conditions.stream().allMatch(condition -> condition.test(row))) rows.add(type.cast(row));
        } finally {
            Realm.LOCK.unlock();
        }
        return new RealmResults<>(rows);
    }

    public E findFirst() {
        RealmResults<E> rows = findAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return findAll().size();
    }
}
