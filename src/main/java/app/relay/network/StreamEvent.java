/*
 * Common type for stream events; it declares no methods.
 */
package app.relay.network;

public interface StreamEvent {
}
