package app.spirit.presence;

/** Why presence detection could not start. */
public enum PresenceUnavailable { Permission, Unsupported, CameraBusy }
