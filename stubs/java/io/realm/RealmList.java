// Stand-in for Realm (io.realm): in-memory store; not the real library.
package io.realm;

import java.util.ArrayList;

/**
 * A list field of a stored bean. A new RealmList is unmanaged; once its owner is stored it becomes
 * managed, and add() then stores the element too (inside a write transaction, as Realm requires).
 */
public class RealmList<E> extends ArrayList<E> {

    boolean managed;

    public RealmList() {
    }

    @Override
    public boolean add(E element) {
        if (managed) {
            Realm.checkInTransaction();
            if (element instanceof RealmObject) {
                element = (E) Realm.store((RealmObject) element);
            }
        }
        return super.add(element);
    }
}
