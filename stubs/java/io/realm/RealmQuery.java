// Stand-in for Realm (io.realm), in-memory, for running the app under Robolectric. Not the real library:
// real Realm needs its Android-only native library, which cannot load on a desktop JVM.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A query over a class's stored objects or over a collection's elements, reading the Java fields by name.
 * Precedence as in real Realm: conditions are ANDed, and or() separates ANDed groups (a.b.or().c = (a AND b) OR c).
 * Sorts are stable and applied in call order, so the last sort() is the main order. Unsorted results keep the
 * store's (insertion) order.
 */
public class RealmQuery<E> {
    private final Supplier<List<E>> source;
    private final BooleanSupplier valid; // false once a list's owner is deleted: then nothing matches
    private final List<List<Condition>> alternatives = new ArrayList<>();
    private final List<Comparator<Object>> sorts = new ArrayList<>();

    private static final class Condition {
        final String field;
        final Predicate<Object> test;

        Condition(String field, Predicate<Object> test) {
            this.field = field;
            this.test = test;
        }
    }

    RealmQuery(Supplier<List<E>> source) {
        this(source, () -> true);
    }

    RealmQuery(Supplier<List<E>> source, BooleanSupplier valid) {
        this.source = source;
        this.valid = valid;
        alternatives.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(field, v -> v == null || value == null ? v == value : compare(v, value) == 0);
    }

    /** Substring match ignoring case (Case.INSENSITIVE); an empty value matches every non-null string. */
    public RealmQuery<E> contains(String field, String value, Case casing) {
        return add(field, v -> v != null && value != null && fold(v).contains(fold(value)));
    }

    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<>());
        return this;
    }

    /** Nulls come first in ascending order, as in real Realm. */
    public RealmQuery<E> sort(String field, Sort order) {
        Comparator<Object> byField = Comparator.comparing(o -> Realm.read(o, field),
                Comparator.nullsFirst(RealmQuery::compare));
        sorts.add(order == Sort.DESCENDING ? byField.reversed() : byField);
        return this;
    }

    public RealmResults<E> findAll() {
        RealmQuery<E> frozen = new RealmQuery<>(source, valid);
        frozen.alternatives.clear();
        alternatives.forEach(a -> frozen.alternatives.add(new ArrayList<>(a)));
        frozen.sorts.addAll(sorts);
        return new RealmResults<>(frozen);
    }

    /** The first match, or null. */
    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return run().size();
    }

    /** Evaluates the query against the current contents of its source. */
    List<E> run() {
        List<E> rows = new ArrayList<>();
        if (!valid.getAsBoolean()) {
            return rows;
        }
        for (E row : source.get()) {
            if (alternatives.stream().anyMatch(all -> all.stream().allMatch(
                    c -> c.test.test(Realm.read(row, c.field))))) {
                rows.add(row);
            }
        }
        sorts.forEach(rows::sort);
        return rows;
    }

    boolean isValid() {
        return valid.getAsBoolean();
    }

    private RealmQuery<E> add(String field, Predicate<Object> test) {
        alternatives.get(alternatives.size() - 1).add(new Condition(field, test));
        return this;
    }

    private static String fold(Object s) {
        return ((String) s).toLowerCase(Locale.ROOT);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            boolean floating = a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float;
            return floating ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                    : Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
