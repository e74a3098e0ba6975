/*
 * Presents a wrapped collection as a read-only Set through UnmodifiableCollection.
 */
package unmodifiable

class UnmodifiableSet<E>(delegate: Collection<E>) :
        UnmodifiableCollection<E>(delegate),
        Set<E>
