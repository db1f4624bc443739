package app.spirit.ui.screens.services

/** Deliver picker state. */
data class DeliverUi(val messages: List<*>, val chosen: String?, val busy: Boolean)
