// Stand-in for Firebase's preferences storage (com.google.firebase.datastorage.JavaDataStorage): one
// named preferences store, kept in memory for the life of the process; each update works on a copy
// and publishes it whole.
package com.google.firebase.datastorage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class JavaDataStorage(val name: String) {
    val dataStore: DataStore<Preferences> = object : DataStore<Preferences> {
        private val state = MutableStateFlow<Preferences>(MutablePreferences())
        private val lock = Mutex()
        override val data: Flow<Preferences> = state

        override suspend fun updateData(transform: suspend (t: Preferences) -> Preferences): Preferences = lock.withLock {
            val copy = MutablePreferences()
            @Suppress("UNCHECKED_CAST")
            for ((key, value) in state.value.asMap()) copy[key as Preferences.Key<Any>] = value
            transform(copy).also { state.value = it }
        }
    }
}
