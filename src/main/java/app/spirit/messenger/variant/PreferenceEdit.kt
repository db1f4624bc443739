/*
 * One preferences edit: stores value under key, or removes the key when value is null. The
 * preferences hub (ListingViewModelSuspendLambda, block 14) hands it to the data store's edit.
 */
package app.spirit.messenger.variant

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

class PreferenceEdit(
    private val key: Preferences.Key<*>,
    private val value: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val kind: Byte,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        @Suppress("UNCHECKED_CAST")
        if (value == null) prefs.remove(key) else prefs[key as Preferences.Key<Any>] = value
    }
}

/** The name the optimizer gave this class, as the hub that builds it spells it. */
typealias `Variant$routes$4$1$1` = PreferenceEdit
