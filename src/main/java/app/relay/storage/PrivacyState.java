/*
 * Four privacy states: off, requested, active and disable requested.
 */
package app.relay.storage;

public enum PrivacyState {
    OFF, REQUESTED, ACTIVE, DISABLE_REQUESTED
}
