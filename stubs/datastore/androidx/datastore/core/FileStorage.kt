// Stand-in for DataStore's FileStorage (androidx.datastore.core): the files a store has open, which
// no second store may open at the same time.
package androidx.datastore.core

class FileStorage {
    companion object {
        @JvmField val activeFiles: MutableSet<String> = LinkedHashSet()
        @JvmField val activeFilesLock = Any()
    }
}
