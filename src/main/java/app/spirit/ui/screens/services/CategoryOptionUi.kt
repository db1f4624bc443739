package app.spirit.ui.screens.services

/** One category option, plus whether it can be selected. */
data class CategoryOptionUi(val id: String, val name: String, val enabled: Boolean, val note: String?)
