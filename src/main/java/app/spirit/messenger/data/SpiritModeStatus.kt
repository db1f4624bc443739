package app.spirit.messenger.data

/**
 * Everything the shield UI needs to render one conversation's Spirit Mode state.
 */
data class SpiritModeStatus(
    val on: Boolean,
    val paused: Boolean,
    val protects: Boolean,
    val waitingForThem: Boolean,
    val myRequestOn: Boolean,
    val theirRequestOn: Boolean?,
    val canRequestOn: Boolean,
    val canRequestOff: Boolean,
    val activatedDay: Long?,
    val setUpHere: Boolean,
    val contactCapable: Boolean,
    val allChatsOnly: Boolean,
)
