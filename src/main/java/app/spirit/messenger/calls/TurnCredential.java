/*
 * Relay credential holding a handle, a region and a server list, all stored as given without
 * checks.
 */
package app.spirit.messenger.calls;

import java.util.ArrayList;

/**
 * A relay credential; its string form shows only the number of servers.
 */
public final class TurnCredential {
    public final String handle;
    public final String region;
    public final ArrayList servers;

    public TurnCredential(String handle, String region, ArrayList servers) {
        this.handle = handle;
        this.region = region;
        this.servers = servers;
    }

    @Override
    public final String toString() {
        // A credential with three servers prints "TurnCredential(3 servers, redacted)"; handle and
        // region never appear, and servers must not be null.
        return "TurnCredential(" + this.servers.size() + " servers, redacted)";
    }
}
