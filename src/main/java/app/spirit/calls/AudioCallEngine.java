/*
 * An audio call engine: open builds its connection through the given TURN servers, close tears
 * it down.
 */
package app.spirit.calls;

import java.util.ArrayList;

public interface AudioCallEngine {
	void open(ArrayList<TurnServer> servers, boolean withControlChannel);

	void close();
}
