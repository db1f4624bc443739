package app.spirit.messenger.data

/** One order shown on the dashboard. */
data class DashboardOrder(
    val id: String,
    val title: String,
    val alias: String,
    val state: String,
    /** Deadline, if the order has one. */
    val deadline: Long?,
    val deadlineLabel: String?,
)
