// Stand-in for Realm (io.realm), in-memory, for running the app under Robolectric. Not the real library:
// real Realm needs its Android-only native library, which cannot load on a desktop JVM.
package io.realm;

import java.util.List;

/** A list of Realm objects: RealmResults (live query results) or RealmList (a model's list field). */
public interface OrderedRealmCollection<E> extends List<E> {
    /** @throws IndexOutOfBoundsException when empty */
    E first();

    /** @throws IndexOutOfBoundsException when empty */
    E last();

    /** A query over the elements of this collection. */
    RealmQuery<E> where();

    /** Deletes every element from the store (inside a transaction); true if there was any. */
    boolean deleteAllFromRealm();

    /** False once the object owning this collection has been deleted. */
    boolean isValid();

    /** True for query results and for lists held by a stored object. */
    boolean isManaged();
}
