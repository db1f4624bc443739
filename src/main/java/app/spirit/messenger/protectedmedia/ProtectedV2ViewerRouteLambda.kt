/*
 * Holds every argument of ProtectedV2ViewerRoute so the composable can be called again later with
 * a fresh composer. The composer calls invoke, which rebuilds the changed and default masks
 * through updateChangedFlags and then calls ProtectedV2ViewerRoute with the stored values. Either
 * class id leads to the same call.
 */
package app.spirit.messenger.protectedmedia

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags

import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.ProtectedSource
import app.spirit.messenger.data.ProtectedV2Source
import app.spirit.messenger.spiritmode.KeyringPhoneKeys

import kotlinx.coroutines.CoroutineScope
import kotlin.ExceptionsHub

private class ProtectedV2ViewerRouteLambda(
  private val v2Source: ProtectedV2Source,
  private val messenger: Messenger,
  private val protectedSource: ProtectedSource?,
  private val keys: KeyringPhoneKeys,
  private val contactId: String,
  private val messageId: String,
  private val scope: CoroutineScope,
  private val onLoaded: () -> Unit,
  private val onError: () -> Unit,
  private val onClose: () -> Unit,
  private val title: String?,
  private val `$changed`: Int,
  flags: Int,
  abiMode: Int,
  private val `$classId`: Byte,
) : Function2<GapComposer, Int, Unit> {
  /**
   * Only the low 8 bits of flags are kept: a flags value of 0x1FF is stored as the byte 0xFF, and
   * toInt reads it back as -1.
   */
  private val `$force`: Byte

  /**
   * abiMode is narrowed to 16 bits and passed on unchanged as `$abiMode`.
   */
  private val `$abiMode`: Short
  init {
    `$force` = flags.toByte()
    `$abiMode` = abiMode.toShort()
  }

  override fun invoke(composer: GapComposer, changedArg: Int) {
    when (`$classId`.toInt()) {
      0 -> {
        val composer1 = composer
        // ORing in 1 sets the lowest bit of the stored changed mask before it goes through
        // updateChangedFlags. The changedArg given to invoke is not used.
        val changed = updateChangedFlags(flags = `$changed` or 1)
        val force = updateChangedFlags(flags = `$force`.toInt())
        ExceptionsHub.ProtectedV2ViewerRoute(v2Source, messenger, protectedSource, keys, contactId, messageId, scope, onLoaded, onError, onClose, title, composer1, changed, force, `$abiMode`.toInt())
      }
      else -> {
        val composer1 = composer
        val changed = updateChangedFlags(flags = `$changed` or 1)
        val force = updateChangedFlags(flags = `$force`.toInt())
        ExceptionsHub.ProtectedV2ViewerRoute(v2Source, messenger, protectedSource, keys, contactId, messageId, scope, onLoaded, onError, onClose, title, composer1, changed, force, `$abiMode`.toInt())
      }
    }
  }
}
