// Stand-in for DataStore's shared-preferences migration marker (androidx.datastore.preferences):
// the key set meaning "migrate every key", matched by identity.
package androidx.datastore.preferences

val MIGRATE_ALL_KEYS: Set<String> = LinkedHashSet()
