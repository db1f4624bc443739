/*
 * Holds a buy quote's four amounts as immutable longs with value semantics. Two quotes are equal
 * exactly when all four amounts match, hashCode mixes the same four fields, and toString lists
 * them by name.
 */
package app.spirit.ui.screens.wallet;

/** A quote for display: gross amount, the two fees and the net amount. */
public final class QuoteUi {
    public final long gross;
    public final long paystackFee;
    public final long spiritFee;
    public final long net;

    public QuoteUi(long gross, long paystackFee, long spiritFee, long net) {
        this.gross = gross; this.paystackFee = paystackFee; this.spiritFee = spiritFee; this.net = net;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QuoteUi)) return false;
        QuoteUi r = (QuoteUi) o;
        return gross == r.gross && paystackFee == r.paystackFee && spiritFee == r.spiritFee && net == r.net;
    }

    /**
     * Multiplies the running total by 31 before adding each field's Long.hashCode, so equal quotes
     * always hash the same.
     */
    @Override public int hashCode() {
        return ((Long.hashCode(gross) * 31 + Long.hashCode(paystackFee)) * 31
                + Long.hashCode(spiritFee)) * 31 + Long.hashCode(net);
    }

    @Override public String toString() {
        return "QuoteUi(gross=" + gross + ", paystackFee=" + paystackFee + ", spiritFee=" + spiritFee
                + ", net=" + net + ")";
    }
}
