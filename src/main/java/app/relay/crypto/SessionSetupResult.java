/*
 * Pairs two final fields that are set once in the constructor. It has no toString, so printing it
 * shows the default identity string.
 */
package app.relay.crypto;

/// A new session and the first message its setup carried.
public final class SessionSetupResult {

    public final SessionHandle session;
    public final PlainMessage firstMessage;

    public SessionSetupResult(SessionHandle session, PlainMessage firstMessage) {
        this.session = session;
        this.firstMessage = firstMessage;
    }
}
