/*
 * Progress steps kept in declaration order, so each step's ordinal follows that order.
 */
package app.spirit.messenger.data;

/**
 * The steps of registration and restore, for showing progress.
 */
public enum RegisterStep {
    CreatingKeys,
    Securing,
    SavingBackup,
    FindingBackup,
    Restoring
}
