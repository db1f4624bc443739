/*
 * Password strength grades, each pairing a display label with a bar count from 0 for TooShort up
 * to 3 for Strong.
 */
package app.spirit.ui.screens.onboarding;

public enum PasswordStrength {
    TooShort(0, "Too short"),
    Fair(1, "Fair"),
    Good(2, "Good"),
    Strong(3, "Strong"),
    ;

    public final String label;
    public final byte bars;

    PasswordStrength(int bars, String label) {
        this.label = label;
        this.bars = (byte) bars;
    }
}
