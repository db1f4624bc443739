// Stand-in for Firebase's heartbeat storage (com.google.firebase.heartbeatinfo.HeartBeatInfoStorage):
// the dates a heartbeat was recorded on, kept in preferences as sets of dates under one key per
// user agent, with the last stored date and the count beside them.
package com.google.firebase.heartbeatinfo

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.tracing.Trace

class HeartBeatInfoStorage {
    /** The key whose set holds [date], or null when no set does. */
    fun getStoredUserAgentString(preferences: Preferences, date: String): Preferences.Key<*>? =
        preferences.asMap().entries.firstOrNull { (_, value) -> value is Set<*> && date in value }?.key

    /** Takes [date] out of the set that holds it; a set left empty is dropped. */
    @Suppress("UNCHECKED_CAST")
    fun removeStoredDate(preferences: MutablePreferences, date: String) {
        val key = getStoredUserAgentString(preferences, date) as Preferences.Key<Set<String>>? ?: return
        val rest = HashSet(preferences[key].orEmpty()).apply { remove(date) }
        if (rest.isEmpty()) preferences.remove(key) else preferences[key] = rest
    }

    companion object {
        @JvmField val LAST_STORED_DATE = Preferences.Key<String>("last-used-date")
        @JvmField val HEART_BEAT_COUNT_TAG = Preferences.Key<Long>("fire-count")
    }
}

/** The value stored under [key], or [default] when there is none (the storage's helper, which R8 moved into Trace). */
fun <T> Trace.getOrDefault(preferences: Preferences, key: Preferences.Key<T>, default: T): T = preferences[key] ?: default
