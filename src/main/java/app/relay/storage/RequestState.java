/*
 * Five request states, from awaiting reply to declined.
 */
package app.relay.storage;

public enum RequestState {
    AWAITING_REPLY, VERIFIED, DEFERRED, REJECTED, DECLINED
}
