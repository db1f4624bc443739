/*
 * Holds media whose viewing is governed by a policy, with the same optional id, replyTo, seq,
 * period and aware handling as an attachment. The constructor assigns every field, then validates.
 * It throws IllegalArgumentException when the attachment has a thumbnail or a name, or is neither
 * a photo nor a video whose policy version is 2.
 */
package app.spirit.identity;

public final class ContactMessage$ProtectedMedia extends ContactMessage {
    public final String id;

    public final AttachmentDescriptor attachment;

    public final ProtectedMediaPolicy policy;

    public final String replyTo;
    public final Long seq;

    public final String period;

    public final boolean aware;


    public ContactMessage$ProtectedMedia(String id, AttachmentDescriptor attachment, ProtectedMediaPolicy policy, String replyTo, Long seq, String period, boolean aware) {
        this.id = id;
        this.attachment = attachment;
        this.policy = policy;
        this.replyTo = replyTo;
        this.seq = seq;
        this.period = period;
        this.aware = aware;
        // Only a photo, or a video under policy version 2, without thumbnail or name.
        if (attachment.thumbnail == null && attachment.name == null) {
            AttachmentKind kind = attachment.kind;
            // && binds tighter than ||, so a photo passes whatever the policy is, and its policy
            // is not read here. A video with policy version 1 falls through to the throw.
            if (kind == AttachmentKind.Photo || kind == AttachmentKind.Video && policy.version == 2) {
                return;
            }
        }
        throw new IllegalArgumentException("protected media carries no thumbnail or name; a video only under pv:2");
    }

}
