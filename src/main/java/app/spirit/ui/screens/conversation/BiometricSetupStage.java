/*
 * Two setup steps, with Pin at ordinal 0 and Warning at ordinal 1.
 */
package app.spirit.ui.screens.conversation;

/** Steps of the biometric unlock setup: PIN check, then a warning. */
public enum BiometricSetupStage {
    Pin,
    Warning;
}
