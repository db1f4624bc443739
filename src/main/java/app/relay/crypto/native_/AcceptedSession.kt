/*
 * What accepting an inbound session-setup envelope yields: the new session and the first message's
 * plaintext.
 */
package app.relay.crypto.native_

public data class AcceptedSession (
    public var `session`: CryptoSession,
    public var `payload`: ByteArray
) : Disposable {
    override fun destroy() {
        Disposable.Companion_2.destroy(this.`session`)
    }

    public companion object
}
