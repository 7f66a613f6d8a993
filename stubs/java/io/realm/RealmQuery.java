// Stand-in for Realm (io.realm): in-memory store; not the real library.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

/**
 * A query over one class of stored objects. Conditions read the objects' fields by name through
 * reflection. Conditions follow one another as "and"; or() starts another alternative, and
 * beginGroup()/endGroup() bracket a part of the query as one condition.
 */
public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean test(Object object);
    }

    /** A group holds alternatives joined by or; each alternative holds conditions joined by and. */
    private static class Group implements Condition {
        final List<List<Condition>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<>());
        }

        void add(Condition condition) {
            alternatives.get(alternatives.size() - 1).add(condition);
        }

        @Override
        public boolean test(Object object) {
            for (List<Condition> alternative : alternatives) {
                boolean all = true;
                for (Condition condition : alternative) {
                    if (!condition.test(object)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Class<E> clazz;
    private final Group root = new Group();
    private final Deque<Group> open = new ArrayDeque<>();
    private String sortField;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        open.push(root);
    }

    private RealmQuery<E> add(final String fieldName, final Condition condition) {
        // Only a field declared directly on the class is found here; a dotted path to a field of a
        // linked object, which Realm accepts, throws IllegalArgumentException in this stub.
        final Field field = Realm.field(clazz, fieldName);
        open.peek().add(new Condition() {
            @Override
            public boolean test(Object object) {
                return condition.test(Realm.read(field, object));
            }
        });
        return this;
    }

    private static boolean same(Object fieldValue, Object value) {
        if (fieldValue instanceof Number && value instanceof Number) {
            return ((Number) fieldValue).doubleValue() == ((Number) value).doubleValue();
        }
        return Objects.equals(fieldValue, value);
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, final Integer value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, final Boolean value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, final String value) {
        return add(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, final Integer value) {
        return add(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> greaterThan(String fieldName, final int value) {
        return add(fieldName, v -> v instanceof Number && ((Number) v).doubleValue() > value);
    }

    /** A list or string field that is neither null nor empty. */
    public RealmQuery<E> isNotEmpty(String fieldName) {
        return add(fieldName, v -> v instanceof Collection ? !((Collection<?>) v).isEmpty()
                : v instanceof String && !((String) v).isEmpty());
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        open.peek().add(group);
        open.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (open.size() == 1) {
            throw new IllegalStateException("endGroup() without beginGroup()");
        }
        open.pop();
        return this;
    }

    public RealmQuery<E> or() {
        open.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    /** Ascending on the field, nulls first; equal values keep their stored order. */
    public RealmQuery<E> sort(String fieldName) {
        Realm.field(clazz, fieldName);
        sortField = fieldName;
        return this;
    }

    /** The matching objects now, in stored order or sorted. */
    List<E> run() {
        List<E> matches = new ArrayList<>();
        for (RealmObject object : Realm.objects(clazz)) {
            if (root.test(object)) {
                matches.add(clazz.cast(object));
            }
        }
        if (sortField != null) {
            final Field field = Realm.field(clazz, sortField);
            matches.sort(Comparator.comparing(o -> (Comparable) Realm.read(field, o),
                    Comparator.nullsFirst(RealmQuery::compare)));
        }
        return matches;
    }

    private static int compare(Comparable a, Comparable b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.compareTo(b);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> matches = run();
        return matches.isEmpty() ? null : matches.get(0);
    }

    public long count() {
        return run().size();
    }

    /** The largest value of a numeric field among the matches (Long or Double), or null if none. */
    public Number max(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        Number max = null;
        for (E object : run()) {
            Number value = (Number) Realm.read(field, object);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        if (max == null) {
            return null;
        }
        boolean floating = max instanceof Float || max instanceof Double;
        return floating ? (Number) max.doubleValue() : (Number) max.longValue();
    }
}
