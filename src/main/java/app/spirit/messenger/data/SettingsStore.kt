/*
 * Small named settings the gallery keeps beside its tables (renewal flags, sent markers, the
 * profile photo state): read one by key, or write one, null removing it.
 */
package app.spirit.messenger.data

interface SettingsStore {
    fun setting(key: String): String?
    fun saveSetting(key: String, value: String?)
}
