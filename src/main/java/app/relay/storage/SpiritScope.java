/*
 * Two scopes a spirit can take: mutual or local.
 */
package app.relay.storage;

public enum SpiritScope {
	MUTUAL, LOCAL
}
