/*
 * Three tones for a notice, with Calm at ordinal zero.
 */
package app.spirit.ui.components;

/** Tone of a notice. */
public enum SpiritNoticeTone {
    Neutral,
    Calm,
    Positive,
    Caution,
    Danger;
}
