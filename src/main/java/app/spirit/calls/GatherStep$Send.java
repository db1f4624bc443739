/*
 * Value step that sends a GatherOutcome, with equality and hash taken from that outcome alone.
 */
package app.spirit.calls;

public final class GatherStep$Send extends CallStats {
	public final GatherOutcome outcome;

	public GatherStep$Send(GatherOutcome outcome) {
		this.outcome = outcome;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof GatherStep$Send)) {
			return false;
		}
		GatherStep$Send that = (GatherStep$Send)other;
		// Enum constants are unique, so identity comparison is enough here.
		return this.outcome == that.outcome;
	}

	@Override
	public int hashCode() {
		// outcome must be non-null or hashing throws.
		return outcome.hashCode();
	}

	@Override
	public String toString() {
		return "Send(outcome=" + outcome + ")";
	}
}
