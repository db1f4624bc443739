package app.spirit.messenger.data;

/** Outcome of registration, with the username rejection surfaced distinctly. */
public interface RegisterResult {
}
