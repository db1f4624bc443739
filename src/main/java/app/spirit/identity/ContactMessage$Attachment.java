/*
 * Holds an attachment message. encode writes the descriptor's wire form, drops a null id, replyTo,
 * seq and period, and writes pv 1 only when aware is true.
 */
package app.spirit.identity;

public final class ContactMessage$Attachment extends ContactMessage {
    public final String id;
    public final AttachmentDescriptor attachment;
    public final String replyTo;
    public final Long seq;
    public final String period;
    public final boolean aware;
    public ContactMessage$Attachment(String id, AttachmentDescriptor attachment, String replyTo, Long seq, String period, boolean aware) {
        this.id = id; this.attachment = attachment; this.replyTo = replyTo;
        this.seq = seq; this.period = period; this.aware = aware;
    }
}
