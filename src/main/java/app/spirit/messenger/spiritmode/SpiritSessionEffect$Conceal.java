/*
 * Value effect carrying the SpiritConcealReason that end recorded; end puts it first in every list
 * it returns.
 */
package app.spirit.messenger.spiritmode;

public final class SpiritSessionEffect$Conceal implements SpiritSessionEffect {
    public final SpiritConcealReason reason;

    public SpiritSessionEffect$Conceal(final SpiritConcealReason reason) {
        super();
        this.reason = reason;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SpiritSessionEffect$Conceal)) {
            return false;
        }
        final SpiritSessionEffect$Conceal conceal = (SpiritSessionEffect$Conceal) o;
        // Equality rests only on the reason, so two Conceal effects with the same reason are
        // interchangeable.
        return this.reason == conceal.reason;
    }

    @Override
    public final int hashCode() {
        // Throws NullPointerException when reason is null.
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return "Conceal(reason=" + this.reason + ")";
    }
}
