package app.spirit.messenger.protectedmedia;

/**
 * Effects the Protected View V2 state machine emits for its consumer to act on.
 */
public interface ProtectedV2Effect {}
