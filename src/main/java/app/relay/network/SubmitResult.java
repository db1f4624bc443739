/*
 * Abstract base for submit outcomes, extended by Accepted and AlreadyAccepted.
 */
package app.relay.network;

public abstract class SubmitResult {
}
