/*
 * Immutable screen state for notification health; both warning texts may be null.
 */
package app.spirit.ui.screens.conversation

data class NotificationHealthUi(
    val lastCheck: String,
    val batteryWarning: String?,
    val bucketWarning: String?,
    val samsung: Boolean,
)
