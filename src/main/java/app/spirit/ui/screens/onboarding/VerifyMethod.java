/*
 * Three verification choices, held as plain constants with no attached data.
 */
package app.spirit.ui.screens.onboarding;

public enum VerifyMethod {
    WhatsApp,
    Sms,
    Invite,
}
