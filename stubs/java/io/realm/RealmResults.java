// Stand-in for Realm (io.realm), in-memory, for running the app under Robolectric. Not the real library:
// real Realm needs its Android-only native library, which cannot load on a desktop JVM.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Live results of a query: size() and get() re-evaluate the query against the store each time, so later commits
 * show. Iterators work on a snapshot taken when they are made (as real Realm's). Read-only as a List.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int index) {
        return query.run().get(index);
    }

    @Override
    public int size() {
        return query.run().size();
    }

    @Override
    public Iterator<E> iterator() {
        return snapshot().iterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return snapshot().listIterator(index);
    }

    /** @throws IndexOutOfBoundsException when empty */
    public E first() {
        return query.run().get(0);
    }

    /** @throws IndexOutOfBoundsException when empty */
    public E last() {
        List<E> rows = query.run();
        return rows.get(rows.size() - 1);
    }

    /** Deletes the objects matching now from the store (inside a transaction); true if there were any. */
    public boolean deleteAllFromRealm() {
        Realm.checkInTransaction("Cannot modify managed objects outside of a write transaction.");
        List<E> rows = query.run();
        rows.forEach(Realm::remove);
        return !rows.isEmpty();
    }

    /** Results over a list stop being valid once the list's owner is deleted (they are then empty). */
    @Override
    public boolean isValid() {
        return query.isValid();
    }

    private List<E> snapshot() {
        return Collections.unmodifiableList(query.run());
    }
}
