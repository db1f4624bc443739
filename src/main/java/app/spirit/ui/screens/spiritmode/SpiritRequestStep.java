/*
 * Declaration order fixes each constant's ordinal, so reordering changes ordinal values.
 */
package app.spirit.ui.screens.spiritmode;

/** Steps of a Spirit Mode request to a contact. */
public enum SpiritRequestStep {
    Ask,
    Waiting,
    On,
    WaitingOff,
    NeedsSetUp,
    NeedsBackup,
    ContactCannot,
    Paused,
}
