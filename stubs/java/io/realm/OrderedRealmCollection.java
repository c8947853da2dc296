// Stand-in for Realm (io.realm), in-memory, for running the app under Robolectric. Not the real library:
// real Realm needs its Android-only native library, which cannot load on a desktop JVM.
package io.realm;

import java.util.List;

/** A list of Realm objects: RealmResults (live query results) or RealmList (a model's list field). */
public interface OrderedRealmCollection<E> extends List<E> {
    /** False once the object owning this collection has been deleted. */
    boolean isValid();
}
