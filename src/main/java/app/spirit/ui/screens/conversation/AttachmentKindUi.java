/*
 * Four attachment kinds the viewer tells apart, with Photo at ordinal zero.
 */
package app.spirit.ui.screens.conversation;

/** Attachment kind for the viewer. */
public enum AttachmentKindUi {
    Photo,
    Voice,
    File,
    Video;
}
