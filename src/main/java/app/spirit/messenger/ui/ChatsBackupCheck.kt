/*
 * The chats list's backup-check card answered "later": the card goes away until the next reload
 * asks again whether a backup password is set.
 */
package app.spirit.messenger.ui

import kotlinx.coroutines.flow.update

fun ChatsViewModel.onBackupCheckLater() = state.update { it.copy(backupCheck = false) }
