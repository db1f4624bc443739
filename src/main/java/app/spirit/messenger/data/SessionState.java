package app.spirit.messenger.data;

/** What the UI presents: unlock this device, start it, or open the chat rooms. */
public interface SessionState {}
