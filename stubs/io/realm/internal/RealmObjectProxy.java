/* Stands in for Realm Java's io.realm.internal.RealmObjectProxy, the type of generated proxy
 * classes; this store makes none, so models never are one. */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
