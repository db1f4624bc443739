/*
 * Marker type for audio call engines; it declares no members.
 */
package app.spirit.calls;

public interface AudioCallEngine {
}
