/*
 * The protected gallery route's first check, run as a produceState producer: whether the item is a
 * Protected Media v2 item (opened in the v2 viewer), as the v2 source tells. A failed lookup counts
 * as not v2, so the ordinary viewer gets the item.
 */
@file:JvmName("MyListingsViewModelAct1Kt")

package app.spirit.messenger.ui

import androidx.compose.runtime.ProduceStateScope
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.ProtectedV2Items
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import kotlin.coroutines.Continuation

/** The compiler's own name for MyListingsViewModel.act's launch body is taken, so the class has another. */
typealias `MyListingsViewModel$act$1` = MyListingsViewModelAct1

class MyListingsViewModelAct1(
    private val keys: KeyringPhoneKeys,
    private val items: ProtectedV2Items,
    private val messenger: Messenger,
    private val contact: String,
    private val itemId: String,
    private val completion: Continuation<Any?>?,
    private val kind: Byte,
) : suspend (ProduceStateScope<Boolean?>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<Boolean?>) {
        scope.value = runCatching { !items.usesLegacyViewer(contact, itemId) }.getOrDefault(false)
    }
}
