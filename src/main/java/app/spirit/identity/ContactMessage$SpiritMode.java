/*
 * Holds a spirit mode event. After assigning the fields, the constructor rejects an epoch outside
 * 1 to 1,000,000 inclusive with IllegalArgumentException.
 */
package app.spirit.identity;

public final class ContactMessage$SpiritMode extends ContactMessage {
    public final SpiritModeEvent event;
    public final String id;
    public final int epoch;

    public ContactMessage$SpiritMode(SpiritModeEvent event, String id, int epoch) {
        this.event = event;
        this.id = id;
        this.epoch = epoch;
        if (epoch >= 1 && epoch < 1000001) {
            return;
        }
        throw new IllegalArgumentException("epoch");
    }
}
