/*
 * Answers the Telecom framework's requests for incoming and outgoing calls. Each method finds a
 * call id, wraps it in a SpiritConnection, sets the matching starting state and records it as the
 * current connection. The incoming path reads the id only from the extras. The outgoing path reads
 * the extras first and falls back to the request address. When no id can be found, null is
 * returned and no connection is recorded.
 */
package app.spirit.messenger.calls;

import android.net.Uri;
import android.os.BaseBundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

/**
 * Creates Telecom connections for calls whose id arrives in the request
 * extras (or, for outgoing calls, in the address).
 */
public final class SpiritConnectionService extends ConnectionService {
    @Override // android.telecom.ConnectionService
    public final Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        // A null request or a request without extras both lead to a null id, not an exception.
        BaseBundle extras = request == null ? null : request.getExtras();
        String callId = extras != null ? extras.getString("app.spirit.messenger.call") : null;
        if (callId == null) {
            return null;
        }
        SpiritConnection spiritConnection = new SpiritConnection(callId);
        // Incoming connections start in the ringing state.
        spiritConnection.setRinging();
        // Stores the new connection in a static field, replacing whichever connection was there
        // before.
        SpiritConnection.current = spiritConnection;
        return spiritConnection;
    }

    @Override // android.telecom.ConnectionService
    public final Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        BaseBundle extras = request == null ? null : request.getExtras();
        String callId = extras != null ? extras.getString("app.spirit.messenger.call") : null;
        if (callId == null) {
            // Fallback used when the extras lack the id: the scheme-specific part of the address,
            // so "tel:123" gives "123".
            Uri address = request != null ? request.getAddress() : null;
            callId = address != null ? address.getSchemeSpecificPart() : null;
            if (callId == null) {
                return null;
            }
        }
        SpiritConnection spiritConnection = new SpiritConnection(callId);
        // Outgoing connections start in the dialing state, unlike incoming ones.
        spiritConnection.setDialing();
        SpiritConnection.current = spiritConnection;
        return spiritConnection;
    }

}
