package app.spirit.identity

/**
 * A decoded order: flat scalars plus the events timeline, with optional payout, record-curve and
 * dispute context.
 */
data class OrderView(
  val id: String,
  val shopId: String,
  val listingId: String,
  val listingVersion: Long,
  val price: Long,
  val fee: Long,
  val currency: String,
  val state: String,
  val stateVersion: Long,
  val reserve: String,
  val acceptBy: Long?,
  val autoCompleteAt: Long?,
  val holdUntil: Long?,
  val payoutCls: String?,
  val payoutPeriod: String?,
  val events: List<Event>,
  val orderCurve: String?,
  val dispute: DisputeView?,
) {
  /**
   * One timeline entry. [type] is the event label; [actor] is the actor label; [at] is the event's
   * timestamp.
   */
  data class Event(val seq: Long, val type: String, val actor: String, val at: Long)
}
