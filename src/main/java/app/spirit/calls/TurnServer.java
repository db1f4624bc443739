/*
 * Holds TURN server URLs with a username and credential, and prints only the URL count.
 */
package app.spirit.calls;

import java.util.ArrayList;

/** TURN credentials; redacted from the string form. */
public final class TurnServer {
	public final ArrayList<String> urls;
	public final String username;
	public final String credential;

	public TurnServer(final String username, final String credential, final ArrayList<String> urls) {
		this.urls = urls;
		this.username = username;
		this.credential = credential;
	}

	/** Never prints the credentials. */
	@Override
	public String toString() {
		// urls must be non-null, since its size is read here.
		return "TurnServer(" + urls.size() + " urls, redacted)";
	}
}
