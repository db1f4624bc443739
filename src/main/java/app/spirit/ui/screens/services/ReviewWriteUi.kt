/*
 * Immutable review-draft state whose defaults give a blank, idle form with rating zero.
 */
package app.spirit.ui.screens.services

data class ReviewWriteUi(val rating: Int = 0, val text: String = "", val busy: Boolean = false, val error: String? = null, val posted: Boolean = false)
