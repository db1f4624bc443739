/*
 * Pairs a message id with the vault key it moves to, and hides the key when printed.
 */
package app.relay.storage;

public final class VaultMigrationUpdate {
	public final String messageId;
	public final String vaultKey;

	public VaultMigrationUpdate(final String messageId, final String vaultKey) {
		this.messageId = messageId;
		this.vaultKey = vaultKey;
	}

	/** Never prints the vault key. */
	@Override
	public String toString() {
		return "VaultMigrationUpdate(" + messageId + ", redacted)";
	}
}
