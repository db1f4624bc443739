/*
 * Seven message kinds, covering text, media, files and deleted entries.
 */
package app.relay.storage;

public enum MessageKind {
    TEXT, PHOTO, VOICE, FILE, DELETED, PROTECTED_PHOTO, VIDEO
}
