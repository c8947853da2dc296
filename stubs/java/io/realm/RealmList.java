// Stand-in for Realm (io.realm), in-memory, for running the app under Robolectric. Not the real library:
// real Realm needs its Android-only native library, which cannot load on a desktop JVM.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A model's list field. Made with new it is a plain list; once an object holding it is stored, where() queries its
 * elements (live: the query reads the list's current contents) until that object is deleted. Elements are kept inside
 * the list, not stored as objects of their own class.
 */
public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final List<E> items = new ArrayList<>();
    transient Object owner; // the stored object holding this list, set by the store

    public RealmList() {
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

    /** A query over the elements; it matches nothing once the list's owner is deleted. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(() -> new ArrayList<>(items), this::isValid);
    }

    /** Unmanaged lists are valid; managed ones while their owner is stored. */
    @Override
    public boolean isValid() {
        if (owner == null) {
            owner = Realm.ownerOf(this); // e.g. a list given to a stored object's setter
        }
        return owner == null || Realm.isStored(owner);
    }
}
