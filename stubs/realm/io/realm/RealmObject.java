// Stand-in for Realm's io.realm.RealmObject (see io.realm.Realm): the base of a table's rows.
package io.realm;

public abstract class RealmObject {
    /** The store that holds this row; null while the object is not stored. */
    transient Realm.Store store;

    /** Removes this row from its store; only inside a write transaction. */
    public final void deleteFromRealm() {
        if (store == null) throw new IllegalStateException("Only a stored object can be deleted");
        store.delete(this);
    }
}
