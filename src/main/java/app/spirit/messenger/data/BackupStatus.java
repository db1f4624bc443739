/*
 * Enumerates four backup states: unavailable, off, pending and up to date.
 */
package app.spirit.messenger.data;

public enum BackupStatus {
    Unavailable,
    Off,
    Pending,
    UpToDate,
}
