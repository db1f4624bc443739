// Stand-in for Compose's saveable-state internals (androidx.compose.runtime.saveable): the Saver
// contract, a registry of value providers by key, and the holder rememberSaveable keeps per value,
// which registers its provider under its key and can be moved to another registry or key.
package androidx.compose.runtime.saveable

interface Saver<Original, Saveable : Any> {
    fun save(value: Original): Saveable?
    fun restore(value: Saveable): Original?
}

interface SaveableStateRegistry {
    interface Entry { fun unregister() }
    fun registerProvider(key: String, valueProvider: () -> Any?): Entry
}

class SaveableHolder<T>(
    var saver: Saver<T, Any>,
    var registry: SaveableStateRegistry?,
    var key: String?,
    var value: T,
    var inputs: Array<Any?>,
) {
    var entry: SaveableStateRegistry.Entry? = null

    /** Registers this value's provider (its saved form) under the key, when there is a registry. */
    fun register() {
        val r = registry ?: return
        val k = key ?: return
        entry = r.registerProvider(k) { saver.save(value) }
    }
}
