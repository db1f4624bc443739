/*
 * Ten set-up steps, with ordinal() and compareTo following the order they are declared in.
 */
package app.spirit.ui.screens.spiritmode;

/** Steps of setting up Spirit Mode. */
public enum SpiritSetUpStep {
    Intro,
    Checking,
    NeedsBackup,
    Unsupported,
    NeedsBiometric,
    NotNow,
    Pin,
    BackupPassword,
    Working,
    Done,
}
