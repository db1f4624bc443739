/*
 * Earnings amounts held as display strings; only the disputed amount may be null.
 */
package app.spirit.ui.screens.services

data class EarningsUi(val reserved: String, val pending: String, val available: String, val disputed: String?)
