/*
 * Where an avatar image comes from: a selfie, an upload, or none.
 */
package app.spirit.ui.screens.profile;

public enum AvatarSource {
    Selfie,
    Upload,
    None;
}
