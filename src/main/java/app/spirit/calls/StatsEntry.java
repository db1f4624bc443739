/*
 * Holds one raw stats report entry: its id, type and untyped member map.
 */
package app.spirit.calls;

import java.util.Map;

public final class StatsEntry {
	public final String id;
	public final String type;
	public final Map members;

	public StatsEntry(final String id, final String type, final Map members) {
		this.id = id;
		this.type = type;
		this.members = members;
	}
}
