/*
 * Stages of creating a new backup, declared in order: Explain, Password, Done.
 */
package app.spirit.ui.screens.onboarding;

public enum NewBackupStep {
    Explain,
    Password,
    Done

}
