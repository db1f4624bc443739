/*
 * Three scopes, Off, Selected and All, whose ordinals rise in that order.
 */
package app.spirit.ui.screens.spiritmode;

public enum SpiritScope {
    Off,
    Selected,
    All
}
