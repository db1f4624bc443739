/*
 * Attachment states: uploading, ready, pending or failed.
 */
package app.relay.storage;

public enum AttachmentState {
    UPLOADING, READY, PENDING, FAILED
}
