/*
 * What a contact's privacy or spirit order does once settled, as applyPrivacy and applySpirit take
 * it: the record to save (orders), the control messages to send back (shopChatAccount) and the
 * chat note (shopChat, "{name}" standing for the contact). The optimizer merged this class with
 * BackupMarketOrders, whose fields it shared.
 */
package app.spirit.messenger.data

class OrderPlan<out R, out M>(record: R, control: List<M> = emptyList(), notice: String? = null) {
    val orders: R = record
    val shopChatAccount: List<M> = control
    val shopChat: String? = notice
}
