/*
 * A shop's signing key: the native account restored from its backup form, and the lock that
 * serializes exports of it.
 */
package app.relay.crypto

class ShopKey(val account: Any) {
    val lock = Any()
}
