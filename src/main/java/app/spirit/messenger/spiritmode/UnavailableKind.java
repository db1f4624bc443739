/*
 * Two-value enum telling permanent unavailability apart from temporary unavailability.
 */
package app.spirit.messenger.spiritmode;

public enum UnavailableKind {
    Permanent,
    Temporary;
}
