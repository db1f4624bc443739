package app.spirit.messenger.ui

/**
 * System wall clock for "now".
 */
internal val ConversationViewModelCurrentTime: () -> Long = System::currentTimeMillis
