/*
 * Declares an empty abstract base with no members, so subclasses inherit only the type.
 */
package app.spirit.messenger.ui

abstract class SpiritAppActionMarker {

}
