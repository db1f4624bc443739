// Stand-in for DataStore Preferences (androidx.datastore.preferences.core): preferences by key, and
// their file serializer, here a properties text (key=value, values kept as text) rather than the
// library's protocol buffer.
package androidx.datastore.preferences.core

import java.io.InputStream
import java.util.Properties

abstract class Preferences {
    class Key<T>(val name: String) {
        override fun equals(other: Any?) = other is Key<*> && other.name == name
        override fun hashCode() = name.hashCode()
        override fun toString() = name
    }

    abstract operator fun <T> get(key: Key<T>): T?
    abstract fun asMap(): Map<Key<*>, Any>
}

class MutablePreferences(private val startFrozen: Boolean = false) : Preferences() {
    private val values = LinkedHashMap<Key<*>, Any>()
    operator fun <T : Any> set(key: Key<T>, value: T) { values[key] = value }
    fun remove(key: Key<*>) { values.remove(key) }
    override operator fun <T> get(key: Key<T>): T? = @Suppress("UNCHECKED_CAST") (values[key] as T?)
    override fun asMap(): Map<Key<*>, Any> = values.toMap()
}

object PreferencesFileSerializer {
    fun readFrom(input: InputStream): MutablePreferences {
        val properties = Properties().apply { load(input) }
        return MutablePreferences(true).also { prefs -> properties.stringPropertyNames().forEach { prefs[Preferences.Key<String>(it)] = properties.getProperty(it) } }
    }
}
