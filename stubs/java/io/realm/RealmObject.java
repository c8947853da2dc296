// Stand-in for Realm (io.realm), in-memory, for running the app under Robolectric. Not the real library:
// real Realm needs its Android-only native library, which cannot load on a desktop JVM.
package io.realm;

/** Base class of the app's models. */
public abstract class RealmObject implements RealmModel {
    /** Removes this object (by identity) from the store; only inside a transaction. */
    public final void deleteFromRealm() {
        Realm.checkInTransaction("Cannot modify managed objects outside of a write transaction.");
        Realm.remove(this);
    }
}
