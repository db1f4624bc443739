package app.spirit.ui.screens.spiritmode

/** The chat-privacy page's callbacks: leave, and open each of its four settings. */
class ChatPrivacyActions(
    val onBack: () -> Unit,
    val onChatLock: () -> Unit,
    val onSpiritMode: () -> Unit,
    val onPrivacyMode: () -> Unit,
    val onProtectedMedia: () -> Unit,
)

/** The protected-send sheet's callbacks: a changed copy of its ui, close the sheet, and send. */
class ProtectedSendActions(
    val onChange: (ProtectedSendV2Ui) -> Unit,
    val onUse: () -> Unit,
    val onSend: () -> Unit,
)

/** The protected viewer's callbacks, in the order the route passes them. */
class ProtectedViewerActions(
    val onVerify: () -> Unit,
    val onClose: () -> Unit,
    val onRecover: () -> Unit,
    val onSave: () -> Unit,
    val onSaveConfirmed: () -> Unit,
    val onSaveDismissed: () -> Unit,
)

/** The Spirit Mode settings page's callbacks: back, the scope chosen, set up, recover, pick contacts. */
class SpiritModeSettingsActions(
    val onBack: () -> Unit,
    val onScope: (SpiritScope) -> Unit,
    val onSetUp: () -> Unit,
    val onRecover: () -> Unit,
    val onChooseContacts: () -> Unit,
)

/** The recovery flow's callbacks; the last two answer the "set up again" confirmation. */
class SpiritRecoveryActions(
    val onBack: () -> Unit,
    val onStart: () -> Unit,
    val onPinChange: (String) -> Unit,
    val onPinConfirm: () -> Unit,
    val onPasswordChange: (String) -> Unit,
    val onPasswordConfirm: () -> Unit,
    val onSetUpAgain: () -> Unit,
    val onDone: () -> Unit,
    val onConfirmAgain: () -> Unit,
    val onDismissAgain: () -> Unit,
)

/** A received Spirit Mode request: leave, accept or decline it. */
class SpiritReceivedActions(
    val onBack: () -> Unit,
    val onAccept: () -> Unit,
    val onDecline: () -> Unit,
)

/** Asking a contact for Spirit Mode: leave, ask, cancel a pending ask, turn off, set up, back up. */
class SpiritRequestActions(
    val onBack: () -> Unit,
    val onAsk: () -> Unit,
    val onCancel: () -> Unit,
    val onTurnOff: () -> Unit,
    val onSetUp: () -> Unit,
    val onBackUp: () -> Unit,
)

/** The set-up flow's callbacks, in the order the route passes them. */
class SpiritSetUpActions(
    val onBack: () -> Unit,
    val onStart: () -> Unit,
    val onPinChange: (String) -> Unit,
    val onPinConfirm: (String) -> Unit,
    val onPasswordChange: (String) -> Unit,
    val onPasswordConfirm: (String) -> Unit,
    val onNotNow: () -> Unit,
    val onClose: () -> Unit,
    val onDone: () -> Unit,
)
