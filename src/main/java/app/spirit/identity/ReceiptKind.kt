/*
 * The two receipts a chat sends back for received messages, with their wire names.
 */
package app.spirit.identity

enum class ReceiptKind(@JvmField val wire: String) {
    Delivered("delivered"),
    Read("read"),
}
