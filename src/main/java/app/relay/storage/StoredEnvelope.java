/*
 * Immutable value for a received envelope holding its id, source, body, IncomingState and receive
 * time. Equality and hashing cover all five fields, so two copies of the same envelope compare
 * equal and hash alike.
 */
package app.relay.storage;

public final class StoredEnvelope {
	public final String envelopeId;
	public final String source;
	public final String body;
	public final IncomingState state;
	public final long receivedAt;

	public StoredEnvelope(final String envelopeId, final String source,
			final String body, final IncomingState state, final long receivedAt) {
		this.envelopeId = envelopeId;
		this.source = source;
		this.body = body;
		this.state = state;
		this.receivedAt = receivedAt;
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof StoredEnvelope)) {
			return false;
		}
		StoredEnvelope that = (StoredEnvelope)other;
		// envelopeId, source and body must be non-null because equals is called on them, and
		// state, an enum, is compared by identity.
		return this.envelopeId.equals(that.envelopeId)
				&& this.source.equals(that.source)
				&& this.body.equals(that.body)
				&& this.state == that.state
				&& this.receivedAt == that.receivedAt;
	}

	@Override
	public int hashCode() {
		// Folds each field's hash with multiplier 31, using the fields equals compares, so equal
		// objects get equal hashes.
		int result = envelopeId.hashCode();
		result = 31 * result + source.hashCode();
		result = 31 * result + body.hashCode();
		result = 31 * result + state.hashCode();
		result = 31 * result + Long.hashCode(receivedAt);
		return result;
	}

	@Override
	public String toString() {
		return "StoredEnvelope(" +
				"envelopeId=" + envelopeId +
				", source=" + source +
				", body=" + body +
				", state=" + state +
				", receivedAt=" + receivedAt +
				")";
	}
}
