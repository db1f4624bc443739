/*
 * Stateless step shared through INSTANCE; every Wait is equal to every other.
 */
package app.spirit.calls;

public final class GatherStep$Wait extends CallStats {
	public static final GatherStep$Wait INSTANCE = new GatherStep$Wait();

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof GatherStep$Wait)) {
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
