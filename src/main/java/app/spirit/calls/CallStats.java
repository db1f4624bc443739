/*
 * Shared base of the GatherStep types, holding retry delays and a lenient numeric reader for stats
 * values.
 */
package app.spirit.calls;

import kotlin.text.StringsKt;

public abstract class CallStats {
	public static final long[] EMPTY_RETRY_MS = {500L, 1500L};

	/** Reads a number or a numeric string as a double; anything else gives null. */
	public static Double num(final Object v) {
		String str = null;
		// Any Number converts directly, so an Integer 3 gives 3.0.
		if (v instanceof Number) {
			return ((Number)v).doubleValue();
		}
		if (v instanceof String) {
			str = (String)v;
		}
		try {
			// isValidFloat screens the string first, so "2.5" gives 2.5 while "abc", null or any
			// other type gives null.
			if (str != null
					&& StringsKt.toDoubleOrNull(str) != null) {
				return Double.parseDouble(str);
			}
		} catch (NumberFormatException e) {
		}
		return null;
	}
}
