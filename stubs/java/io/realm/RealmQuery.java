// Stand-in for Realm (io.realm), in-memory, for running the app under Robolectric. Not the real library:
// real Realm needs its Android-only native library, which cannot load on a desktop JVM.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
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
    private final Class<E> clazz; // null for a collection's elements: fields are then checked on each element
    private final Supplier<List<E>> source;
    private final BooleanSupplier valid; // false once a list's owner is deleted: then nothing matches
    private final List<List<Condition>> alternatives = new ArrayList<>();
    private final List<Comparator<Object>> sorts = new ArrayList<>();

    private static final class Condition {
        final String field;
        final Class<?> kind;
        final Predicate<Object> test;

        Condition(String field, Class<?> kind, Predicate<Object> test) {
            this.field = field;
            this.kind = kind;
            this.test = test;
        }
    }

    RealmQuery(Class<E> clazz, Supplier<List<E>> source) {
        this(clazz, source, () -> true);
    }

    RealmQuery(Class<E> clazz, Supplier<List<E>> source, BooleanSupplier valid) {
        this.clazz = clazz;
        this.source = source;
        this.valid = valid;
        alternatives.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return add(field, String.class, v -> casing == Case.INSENSITIVE && v != null && value != null
                ? fold(v).equals(fold(value)) : Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return equalNumber(field, value);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return equalNumber(field, value);
    }

    public RealmQuery<E> equalTo(String field, Double value) {
        return equalNumber(field, value);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(field, Boolean.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Date value) {
        return add(field, Date.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    /** Substring match; an empty value matches every non-null string. INSENSITIVE folds case. */
    public RealmQuery<E> contains(String field, String value, Case casing) {
        return add(field, String.class, v -> v != null && value != null && (casing == Case.INSENSITIVE
                ? fold(v).contains(fold(value)) : ((String) v).contains(value)));
    }

    public RealmQuery<E> or() {
        if (last().isEmpty()) {
            throw new IllegalStateException("Missing left-hand side of OR");
        }
        alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    /** Nulls come first in ascending order, as in real Realm. */
    public RealmQuery<E> sort(String field, Sort order) {
        if (clazz != null) {
            Realm.field(clazz, field, Comparable.class);
        }
        Comparator<Object> byField = Comparator.comparing(o -> Realm.read(o, field, Comparable.class),
                Comparator.nullsFirst(RealmQuery::compare));
        sorts.add(order == Sort.DESCENDING ? byField.reversed() : byField);
        return this;
    }

    public RealmResults<E> findAll() {
        RealmQuery<E> frozen = new RealmQuery<>(clazz, source, valid);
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
        if (alternatives.size() > 1 && last().isEmpty()) {
            throw new IllegalStateException("Missing right-hand side of OR");
        }
        List<E> rows = new ArrayList<>();
        if (!valid.getAsBoolean()) {
            return rows;
        }
        for (E row : source.get()) {
            if (alternatives.stream().anyMatch(all -> all.stream().allMatch(
                    c -> c.test.test(Realm.read(row, c.field, c.kind))))) {
                rows.add(row);
            }
        }
        sorts.forEach(rows::sort);
        return rows;
    }

    boolean isValid() {
        return valid.getAsBoolean();
    }

    Class<E> getModelClass() {
        return clazz;
    }

    private RealmQuery<E> equalNumber(String field, Number value) {
        return add(field, Number.class, v -> v == null || value == null ? v == value : compare(v, value) == 0);
    }

    private RealmQuery<E> add(String field, Class<?> kind, Predicate<Object> test) {
        if (clazz != null) {
            Realm.field(clazz, field, kind); // fails early on an unknown field or a wrong type, as real Realm
        }
        last().add(new Condition(field, kind, test));
        return this;
    }

    private List<Condition> last() {
        return alternatives.get(alternatives.size() - 1);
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
