/*
 * Marker type for the Refused, UpToDate and Update outcomes; declares no methods.
 */
package app.spirit.identity;

public interface UpdateManifest$Verdict {
}
