/*
 * The verification states a contact's identity can be in.
 */
package app.relay.storage;

public enum VerificationState {
	UNVERIFIED,
	VERIFIED,
	CHANGED
}
