// Stand-in for the DataStore preferences library's edit step (androidx.datastore.preferences.core,
// the lambda Preferences.edit hands to updateData): copies the preferences into a mutable set,
// runs the caller's edit on the copy and returns it as the new preferences.
package androidx.datastore.preferences.core

class `PreferencesKt$edit$2`(
    private val transform: suspend (MutablePreferences) -> Unit,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val kind: Byte,
) : suspend (Preferences) -> Preferences {
    override suspend fun invoke(current: Preferences): Preferences {
        val copy = MutablePreferences()
        @Suppress("UNCHECKED_CAST")
        for ((key, value) in current.asMap()) copy[key as Preferences.Key<Any>] = value
        transform(copy)
        return copy
    }
}
