package app.spirit.messenger.spiritmode;

/**
 * Side effects requested by the session state machine.
 */
public interface SpiritSessionEffect {}
