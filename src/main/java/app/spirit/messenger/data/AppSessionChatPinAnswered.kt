package app.spirit.messenger.data

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend bodies run by [AppSession] that update a flag and then reload the state of the open graph.
 */
internal class AppSessionChatPinAnswered(
  val `data`: app.spirit.messenger.data.AppSession,
  val classId: Byte,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    when (classId) {
      0.toByte() -> {
        `data`.chatPinAsked = true
      }
      else -> {
        `data`.backupOffer.delete()
      }
    }
    val current = AppGraph.current(`data`.databaseName)
    if (current != null) {
      `data`._state.value = `data`.openState(current)
    }
  }
}
