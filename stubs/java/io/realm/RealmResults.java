// Stand-in for Realm (io.realm): in-memory store; not the real library.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A live, read-only list: size() and get() run its query again on each call, so they always show
 * the store as it is now. An iterator walks a snapshot taken when it is created, as Realm's does,
 * so changing or deleting the objects while looping over them skips none.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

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
        return Collections.unmodifiableList(query.run()).iterator();
    }

    /**
     * Deletes every object the query matches now; needs an open write transaction.
     */
    public boolean deleteAllFromRealm() {
        Realm.checkInTransaction();
        List<E> matches = query.run();
        for (E object : matches) {
            Realm.delete(object);
        }
        return !matches.isEmpty();
    }
}
