// Stand-in for Realm (io.realm): in-memory store; not the real library.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One in-memory store per JVM, reached through the single default instance. Objects are kept by
 * reference, keyed by their @PrimaryKey field, in insertion order per class. Realm.init empties the
 * store, so each start of the Application (each Robolectric test) begins with no data.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Realm INSTANCE = new Realm();
    private static final Map<Class<?>, LinkedHashMap<Object, RealmObject>> TABLES = new HashMap<>();
    private static boolean initialized;
    private static boolean inTransaction;

    private Realm() {
    }

    /** Starts the store empty, with no transaction open. */
    public static void init(Context context) {
        // Wipes all data; Realm.init keeps what is already on disk.
        TABLES.clear();
        inTransaction = false;
        initialized = true;
    }

    public static Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // Always the same instance, and there is no close(); Realm hands out reference-counted
        // instances that must be closed.
        return INSTANCE;
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Runs the transaction between begin and commit; if it throws, the transaction is closed. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            // Closes without undoing, so writes made before the throw stay; Realm cancels and
            // discards them.
            inTransaction = false;
            throw e;
        }
        commitTransaction();
    }

    /**
     * Does nothing, as the shared store is always current; Realm moves this instance to the newest
     * data.
     */
    public void refresh() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void insertOrUpdate(RealmObject object) {
        checkInTransaction();
        store(object);
    }

    /** Stores the object and returns the stored (managed) instance. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        return (E) store(object);
    }

    static void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /**
     * Keeps the object under its primary key. If another instance is stored under that key, the new
     * values are copied into it, so every holder of the stored instance sees them. Each RealmList
     * field becomes managed (an empty one where it was null) and its objects are stored the same way.
     */
    static RealmObject store(RealmObject object) {
        LinkedHashMap<Object, RealmObject> table = TABLES.computeIfAbsent(object.getClass(), c -> new LinkedHashMap<>());
        Object key = read(primaryKey(object.getClass()), object);
        RealmObject stored = table.get(key);
        if (stored == null) {
            // Keeps the caller's instance itself; Realm stores a copy and leaves the argument
            // unmanaged.
            table.put(key, object);
            stored = object;
        } else if (stored != object) {
            for (Field field : fields(object.getClass())) {
                write(field, stored, read(field, object));
            }
        }
        for (Field field : fields(stored.getClass())) {
            if (!RealmList.class.isAssignableFrom(field.getType())) {
                continue;
            }
            RealmList<Object> list = (RealmList<Object>) read(field, stored);
            if (list == null) {
                list = new RealmList<>();
                write(field, stored, list);
            }
            list.managed = true;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof RealmObject) {
                    list.set(i, store((RealmObject) list.get(i)));
                }
            }
        }
        return stored;
    }

    /** Removes the object from the store and from every RealmList of the stored objects. */
    static void delete(RealmObject object) {
        LinkedHashMap<Object, RealmObject> table = TABLES.get(object.getClass());
        if (table != null) {
            table.values().removeIf(o -> o == object);
        }
        for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> entry : TABLES.entrySet()) {
            for (Field field : fields(entry.getKey())) {
                if (!RealmList.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                for (RealmObject holder : entry.getValue().values()) {
                    List<?> list = (List<?>) read(field, holder);
                    if (list != null) {
                        list.removeIf(o -> o == object);
                    }
                }
            }
        }
    }

    /** The stored objects of a class, in insertion order. */
    static List<RealmObject> objects(Class<?> clazz) {
        LinkedHashMap<Object, RealmObject> table = TABLES.get(clazz);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no @PrimaryKey field.");
    }

    /** The instance fields of a bean class and its superclasses below RealmObject. */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
