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

  companion object {
    /** Reads an order as the market sends it; a missing or mistyped field throws IdentityProtocolException. */
    fun from(value: Any?): OrderView {
      val o = value.asObject()
      val dispute = o["dispute"]?.asObject()
      return OrderView(
        o.string("id"), o.string("shopId"), o.string("listingId"), o.long("listingVersion"), o.long("price"),
        o.long("fee"), o.string("currency"), o.string("state"), o.long("stateVersion"), o.string("reserve"),
        o["acceptBy"] as? Long, o["autoCompleteAt"] as? Long, o["holdUntil"] as? Long,
        o.optString("payoutCls"), o.optString("payoutPeriod"),
        (o["events"] as? List<*>).orEmpty().map {
          val e = it.asObject()
          Event(e.long("seq"), e.string("type"), e.string("actor"), e.long("at"))
        },
        o.optString("orderCurve"),
        dispute?.let {
          DisputeView(it.string("state"), it.long("deadline"), it.optString("decision"), it.string("reason"), it.optString("id"))
        },
      )
    }
  }
}
