/*
 * Carries a message id, contact id and item key for a vault migration, and keeps the item key out
 * of its string form.
 */
package app.relay.storage;

public final class VaultMigrationCandidate {
	public final String messageId;
	public final String contactId;
	public final String itemKey;

	public VaultMigrationCandidate(final String messageId, final String contactId, final String itemKey) {
		this.messageId = messageId;
		this.contactId = contactId;
		this.itemKey = itemKey;
	}

	/** Never prints the item key. */
	@Override
	public String toString() {
		return "VaultMigrationCandidate(" + messageId + ", key redacted)";
	}
}
