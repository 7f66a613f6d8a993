// Stand-in for Realm (io.realm): in-memory store; not the real library.
package io.realm;

/**
 * Base class of the stored beans. An object is managed once it is the instance the store keeps.
 */
public abstract class RealmObject {

    /**
     * Removes this object from the store and from every RealmList of a stored object; needs an open
     * write transaction.
     */
    public final void deleteFromRealm() {
        Realm.checkInTransaction();
        // An unmanaged object passes silently here; Realm throws.
        Realm.delete(this);
    }
}
