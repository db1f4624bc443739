/*
 * Lists the purposes a PIN flow can have: NewAccount, Restore, Migration and Change.
 */
package app.spirit.ui.screens.onboarding;

public enum PinPurpose {
    NewAccount,
    Restore,
    Migration,
    Change,
    ;
}
