/*
 * Builds the lookup table that confirm's switch uses to turn a ViewerSecurityVerdict$State ordinal
 * into a case number.
 */
package app.spirit.messenger.spiritmode;

import app.spirit.presence.ViewerSecurityVerdict$State;

public abstract class SpiritSecureSessionManager$WhenMappings {
    public static final int[] $EnumSwitchMapping$1;

    static {
        // the mapping for SpiritSessionState is built but not kept
        int[] sessionStates = new int[SpiritSessionState.values().length];
        try {
            sessionStates[9] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            sessionStates[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            sessionStates[3] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            sessionStates[4] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            sessionStates[5] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            sessionStates[0] = 6;
        } catch (NoSuchFieldError e) {}
        int[] verdictStates = new int[ViewerSecurityVerdict$State.values().length];
        try {
            verdictStates[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            verdictStates[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            verdictStates[4] = 3;
        } catch (NoSuchFieldError e) {}
        // Slot 0 selects case 1 (Departure), slot 2 case 2 (ExtraViewer) and slot 4 case 3
        // (PossibleDevice). Every other slot keeps Java's default 0, which falls to confirm's
        // default branch.
        $EnumSwitchMapping$1 = verdictStates;
    }
}
