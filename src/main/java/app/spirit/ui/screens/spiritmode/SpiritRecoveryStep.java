/*
 * Constants keep declaration order, so ordinal() and compareTo follow the listing shown.
 */
package app.spirit.ui.screens.spiritmode;

/** Steps of Spirit Mode recovery. */
public enum SpiritRecoveryStep {
    Explain,
    NeedsBiometric,
    Pin,
    BackupPassword,
    Working,
    Done,
    Lost,
    AgainPassword,
    AgainPin,
    AgainDone,
    NotNeeded,
}
