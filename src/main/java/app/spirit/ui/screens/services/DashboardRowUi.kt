/*
 * One dashboard row made entirely of preformatted strings, with a nullable deadline.
 */
package app.spirit.ui.screens.services

data class DashboardRowUi(val id: String, val title: String, val alias: String, val status: String, val deadline: String?)
