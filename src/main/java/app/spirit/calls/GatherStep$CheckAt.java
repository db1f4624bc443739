/*
 * Value step saying to check at a given elapsed time, with equality and hash based only on
 * elapsedMs.
 */
package app.spirit.calls;

public final class GatherStep$CheckAt extends CallStats {
	public final long elapsedMs;

	public GatherStep$CheckAt(long elapsedMs) {
		this.elapsedMs = elapsedMs;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof GatherStep$CheckAt)) {
			return false;
		}
		GatherStep$CheckAt that = (GatherStep$CheckAt)other;
		// Two checks are equal exactly when their elapsedMs match, so a step at 500 equals another
		// at 500.
		return this.elapsedMs == that.elapsedMs;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(this.elapsedMs);
	}

	@Override
	public String toString() {
		return "CheckAt(elapsedMs=" + this.elapsedMs + ")";
	}
}
