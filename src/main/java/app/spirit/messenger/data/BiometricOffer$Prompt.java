/*
 * Holds one PinGuard ticket; without equals overrides, instances compare by identity.
 */
package app.spirit.messenger.data;

import app.relay.storage.PinGuard;

public final class BiometricOffer$Prompt {
    public final PinGuard ticket;

    public BiometricOffer$Prompt(PinGuard ticket) {
        this.ticket = ticket;
    }
}
