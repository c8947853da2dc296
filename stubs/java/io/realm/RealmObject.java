// Stand-in for Realm (io.realm), in-memory, for running the app under Robolectric. Not the real library:
// real Realm needs its Android-only native library, which cannot load on a desktop JVM.
package io.realm;

/**
 * Base class of the app's models. An object is managed from the time the store keeps it (copyToRealm) and invalid
 * once deleted. The state is transient so that Gson and the store's field reading leave it out.
 */
public abstract class RealmObject implements RealmModel {
    static final int UNMANAGED = 0;
    static final int MANAGED = 1;
    static final int DELETED = 2;

    transient int realmState = UNMANAGED;

    /** Removes this object (by identity) from the store; only inside a transaction, only for a managed object. */
    public final void deleteFromRealm() {
        if (realmState == UNMANAGED) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (realmState == DELETED) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        Realm.checkInTransaction("Cannot modify managed objects outside of a write transaction.");
        Realm.remove(this);
    }

    /** True unless the object was deleted from the store (unmanaged objects are valid, as in real Realm). */
    public final boolean isValid() {
        return realmState != DELETED;
    }

    public boolean isManaged() {
        return realmState != UNMANAGED;
    }
}
