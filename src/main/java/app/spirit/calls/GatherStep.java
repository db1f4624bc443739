/*
 * The steps a gather round can take: send its outcome, check again at a given elapsed time, or
 * wait. Each step is a value; the nested classes say how two are compared.
 */
package app.spirit.calls;

public abstract sealed class GatherStep extends CallStats permits GatherStep.Send, GatherStep.Wait, GatherStep.CheckAt {
	/*
	 * Value step that sends a GatherOutcome, with equality and hash taken from that outcome alone.
	 */
	public static final class Send extends GatherStep {
		public final GatherOutcome outcome;

		public Send(GatherOutcome outcome) {
			this.outcome = outcome;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof Send)) {
				return false;
			}
			Send that = (Send)other;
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

	/*
	 * Stateless step shared through INSTANCE; every Wait is equal to every other.
	 */
	public static final class Wait extends GatherStep {
		public static final Wait INSTANCE = new Wait();

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof Wait)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// A constant hash keeps all equal Wait objects hashing alike.
			return -1714253837;
		}

		@Override
		public String toString() {
			return "Wait";
		}
	}

	/*
	 * Value step saying to check at a given elapsed time, with equality and hash based only on
	 * elapsedMs.
	 */
	public static final class CheckAt extends GatherStep {
		public final long elapsedMs;

		public CheckAt(long elapsedMs) {
			this.elapsedMs = elapsedMs;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof CheckAt)) {
				return false;
			}
			CheckAt that = (CheckAt)other;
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
}
