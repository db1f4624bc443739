/*
 * Holds a chat text. encode leaves out a null id, replyTo, seq or period, and writes pv 1 only
 * when aware is true.
 */
package app.spirit.identity;

public final class ContactMessage$Text extends ContactMessage {
    public final String text;
    public final String id;
    public final String replyTo;
    public final Long seq;
    public final String period;
    public final boolean aware;

    /** Each bit set in {@code defaults} (2, 4, 8, 0x10) leaves the matching field null; aware is true. */
    public ContactMessage$Text(String text, String id, String replyTo, Long seq, String period, int defaults) {
        // Example: defaults 0x0A, which is 2 | 8, nulls id and seq but keeps replyTo and period.
        // The 1 bit and bits above 0x10 have no effect.
        this(text, (defaults & 2) != 0 ? null : id, (defaults & 4) != 0 ? null : replyTo,
                (defaults & 8) != 0 ? null : seq, (defaults & 0x10) != 0 ? null : period, true);
    }

    public ContactMessage$Text(String text, String id, String replyTo, Long seq, String period, boolean aware) {
        this.text = text; this.id = id; this.replyTo = replyTo;
        this.seq = seq; this.period = period; this.aware = aware;
    }
}
