// Stand-in for DataStore Preferences (androidx.datastore.preferences.core): preferences by key, and
// their file serializer, here a properties text (key=value, values kept as text) rather than the
// library's protocol buffer.
package androidx.datastore.preferences.core

import java.io.InputStream
import java.util.Properties

class Key<T>(val name: String) {
    override fun equals(other: Any?) = other is Key<*> && other.name == name
    override fun hashCode() = name.hashCode()
    override fun toString() = name
}

class MutablePreferences(private val startFrozen: Boolean = false) {
    private val values = LinkedHashMap<Key<*>, Any>()
    operator fun <T : Any> set(key: Key<T>, value: T) { values[key] = value }
    operator fun <T> get(key: Key<T>): T? = @Suppress("UNCHECKED_CAST") (values[key] as T?)
    fun asMap(): Map<Key<*>, Any> = values.toMap()
}

object PreferencesFileSerializer {
    fun readFrom(input: InputStream): MutablePreferences {
        val properties = Properties().apply { load(input) }
        return MutablePreferences(true).also { prefs -> properties.stringPropertyNames().forEach { prefs[Key<String>(it)] = properties.getProperty(it) } }
    }
}
