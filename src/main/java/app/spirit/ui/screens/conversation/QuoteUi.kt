/*
 * Holds a quoted message's author and text as plain immutable values.
 */
package app.spirit.ui.screens.conversation

data class QuoteUi(val author: String, val text: String)
