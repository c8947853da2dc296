// Stand-in for Realm (io.realm), in-memory, for running the app under Robolectric. Not the real library:
// real Realm needs its Android-only native library, which cannot load on a desktop JVM.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A model's list field. Made with new it is unmanaged (a plain list); it becomes managed when an object holding it is
 * stored, and then where() queries its elements (live: the query reads the list's current contents). Elements are
 * kept inside the list, not stored as objects of their own class.
 */
public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final List<E> items = new ArrayList<>();
    transient Object owner; // the stored object holding this list, set by the store

    public RealmList() {
    }

    @SafeVarargs
    @SuppressWarnings("varargs")
    public RealmList(E... objects) {
        if (objects == null) {
            throw new IllegalArgumentException("The objects argument cannot be null");
        }
        items.addAll(Arrays.asList(objects));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E element) {
        return items.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        items.add(index, element);
        modCount++;
    }

    @Override
    public E remove(int index) {
        modCount++;
        return items.remove(index);
    }

    @Override
    public E first() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return items.get(0);
    }

    @Override
    public E last() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return items.get(items.size() - 1);
    }

    /** Managed lists only, as in real Realm. */
    @Override
    public RealmQuery<E> where() {
        if (!isManaged()) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        return new RealmQuery<>(null, () -> new ArrayList<>(items), this::isValid);
    }

    /** Managed lists only, inside a transaction: marks the elements deleted (removing stored ones) and empties the list. */
    @Override
    public boolean deleteAllFromRealm() {
        if (!isManaged()) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        Realm.checkInTransaction("Cannot modify managed objects outside of a write transaction.");
        boolean any = !items.isEmpty();
        new ArrayList<>(items).forEach(Realm::remove);
        clear();
        return any;
    }

    @Override
    public boolean isManaged() {
        if (owner == null) {
            owner = Realm.ownerOf(this); // e.g. a list given to a stored object's setter
        }
        return owner != null;
    }

    /** Unmanaged lists are valid; managed ones while their owner is stored. */
    @Override
    public boolean isValid() {
        return !isManaged() || Realm.isStored(owner);
    }
}
