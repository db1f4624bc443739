/*
 * Collector of the gallery grid's scroll reports: each emitted value, the number of items shown so
 * far, goes to the gallery's onVisible callback.
 */
package app.spirit.messenger.ui

import app.spirit.ui.screens.profile.GalleryActions
import kotlinx.coroutines.flow.FlowCollector

class GalleryVisibleCollector(private val actions: GalleryActions, private val kind: Byte) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        actions.onVisible.invoke(value)
    }
}

/** The name the optimizer gave this class, as the hub that builds it spells it. */
typealias `WalletViewModel$1$1` = GalleryVisibleCollector
