// Stand-in for Realm (io.realm), in-memory, for running the app under Robolectric. Not the real library:
// real Realm needs its Android-only native library, which cannot load on a desktop JVM.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One in-memory store shared by every Realm instance of the process: the objects given to copyToRealm are kept
 * (not copied), per class, in insertion order. As in real Realm, getDefaultInstance returns one cached instance per
 * thread, an instance may only be used on its thread, writes need a transaction and one thread writes at a time.
 * Model fields are read by reflection (Java field names, superclasses included, static and transient ones left out).
 */
public final class Realm {
    private static final Map<Class<?>, List<Object>> TABLES = new HashMap<>(); // guarded by itself
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static final List<WeakReference<Runnable>> COMMIT_LISTENERS = new ArrayList<>(); // guarded by itself
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();
    private static final ThreadLocal<Realm> INSTANCES = new ThreadLocal<>();
    private static Context initContext;
    private static volatile RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final Thread thread = Thread.currentThread();
    private boolean inTransaction;
    private int references; // getDefaultInstance calls not yet matched by close
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * A new application (under Robolectric, each test is a new process) starts with an empty store, as a fresh
     * install of the real app would.
     */
    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (application != initContext) {
            initContext = application;
            synchronized (TABLES) {
                TABLES.clear();
            }
        }
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration config = defaultConfiguration;
        Realm realm = INSTANCES.get();
        if (realm == null || realm.configuration != config) {
            realm = new Realm(config);
            INSTANCES.set(realm);
        }
        realm.references++;
        return realm;
    }

    /** As in real Realm, the thread's instance closes when each getDefaultInstance has been matched by a close. */
    public void close() {
        checkThread();
        if (references > 0 && --references == 0) {
            closed = true;
            INSTANCES.remove();
        }
    }

    public void beginTransaction() {
        checkThread();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        try {
            // Real Realm waits for another thread's write transaction without limit; a bounded wait turns a
            // transaction left open (e.g. by a failed test) into an error instead of a hang.
            if (!WRITE_LOCK.tryLock(30, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Another thread holds the write transaction.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        inTransaction = true;
    }

    /** Ends the transaction and tells the auto-updating adapters (RealmRecyclerViewAdapter) about it. */
    public void commitTransaction() {
        checkThread();
        if (!inTransaction) {
            throw new IllegalStateException("Not in a write transaction.");
        }
        inTransaction = false;
        WRITE_LOCK.unlock();
        List<Runnable> listeners = new ArrayList<>();
        synchronized (COMMIT_LISTENERS) {
            COMMIT_LISTENERS.removeIf(ref -> ref.get() == null);
            COMMIT_LISTENERS.forEach(ref -> listeners.add(ref.get()));
        }
        listeners.forEach(listener -> {
            if (listener != null) {
                listener.run();
            }
        });
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkThread();
        return new RealmQuery<>(() -> snapshot(clazz));
    }

    /** Stores the object itself. As real Realm, a second object with the same primary key is refused. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkWrite();
        Field key = primaryKey(object.getClass());
        synchronized (TABLES) {
            if (isStored(object)) {
                return object;
            }
            if (key != null && find(object.getClass(), key, get(key, object)) != null) {
                throw new IllegalArgumentException("Primary key value already exists: " + get(key, object) + " .");
            }
            insert(object);
        }
        return object;
    }

    /**
     * Stores the object, or, when one of its class with an equal primary key is stored, copies the object's fields
     * into that one (so references to the stored object see the new values, as in real Realm) and returns it.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkWrite();
        Field key = primaryKey(object.getClass());
        synchronized (TABLES) {
            if (isStored(object)) {
                return object;
            }
            Object existing = find(object.getClass(), key, get(key, object));
            if (existing == null) {
                insert(object);
                return object;
            }
            try {
                for (Field f : fields(object.getClass()).values()) {
                    f.set(existing, f.get(object));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            adoptLists(existing);
            return (E) existing;
        }
    }

    /** Deletes every stored object of the class. */
    public void delete(Class<? extends RealmModel> clazz) {
        checkWrite();
        synchronized (TABLES) {
            TABLES.remove(clazz);
        }
    }

    private void checkWrite() {
        checkThread();
        checkInTransaction("Changing Realm data can only be done from inside a transaction.");
    }

    private void checkThread() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.");
        }
    }

    // ---- the store, used by RealmObject, RealmList, RealmQuery, RealmResults and the adapter ----

    static void checkInTransaction(String message) {
        if (!WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException(message);
        }
    }

    static void addCommitListener(Runnable listener) {
        synchronized (COMMIT_LISTENERS) {
            COMMIT_LISTENERS.removeIf(ref -> ref.get() == null || ref.get() == listener);
            COMMIT_LISTENERS.add(new WeakReference<>(listener));
        }
    }

    static void removeCommitListener(Runnable listener) {
        synchronized (COMMIT_LISTENERS) {
            COMMIT_LISTENERS.removeIf(ref -> ref.get() == null || ref.get() == listener);
        }
    }

    @SuppressWarnings("unchecked")
    static <E> List<E> snapshot(Class<E> clazz) {
        synchronized (TABLES) {
            List<Object> table = TABLES.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) table);
        }
    }

    static boolean isStored(Object object) {
        synchronized (TABLES) {
            List<Object> table = TABLES.get(object.getClass());
            return table != null && table.stream().anyMatch(o -> o == object);
        }
    }

    /** Removes the object (by identity). */
    static void remove(Object object) {
        synchronized (TABLES) {
            List<Object> table = TABLES.get(object.getClass());
            if (table != null) {
                table.removeIf(o -> o == object);
            }
        }
    }

    /** The stored object holding this list in one of its fields, or null. */
    static Object ownerOf(RealmList<?> list) {
        synchronized (TABLES) {
            for (Map.Entry<Class<?>, List<Object>> e : TABLES.entrySet()) {
                for (Field f : fields(e.getKey()).values()) {
                    if (RealmList.class.isAssignableFrom(f.getType())) {
                        for (Object o : e.getValue()) {
                            if (get(f, o) == list) {
                                return o;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private static void insert(Object object) {
        TABLES.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
        adoptLists(object);
    }

    private static void adoptLists(Object object) {
        for (Field f : fields(object.getClass()).values()) {
            if (RealmList.class.isAssignableFrom(f.getType()) && get(f, object) != null) {
                ((RealmList<?>) get(f, object)).owner = object;
            }
        }
    }

    private static Object find(Class<?> clazz, Field key, Object value) {
        List<Object> table = TABLES.get(clazz);
        if (table != null) {
            for (Object o : table) {
                if (Objects.equals(get(key, o), value)) {
                    return o;
                }
            }
        }
        return null;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz).values()) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    /** The persisted fields of a model class by name: its own and its superclasses' up to RealmObject. */
    static Map<String, Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            Map<String, Field> map = new LinkedHashMap<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic()
                            && !f.getName().contains("$") && !f.getName().startsWith("__")) {
                        f.setAccessible(true);
                        map.putIfAbsent(f.getName(), f);
                    }
                }
            }
            return map;
        });
    }

    /** The value of a field of a stored object. */
    static Object read(Object object, String name) {
        Field f = fields(object.getClass()).get(name);
        if (f == null) {
            throw new IllegalArgumentException("'" + object.getClass().getSimpleName() + "' has no property: '" + name + "'");
        }
        return get(f, object);
    }

    private static Object get(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
