/*
 * Lists the four kinds of attachment a draft can carry.
 */
package app.spirit.messenger.data;

public enum AttachmentType {
    Photo,
    Voice,
    File,
    Video,
}
