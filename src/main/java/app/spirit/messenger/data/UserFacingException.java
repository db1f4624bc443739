package app.spirit.messenger.data;

/**
 * An error whose message can be shown to the user.
 */
public final class UserFacingException extends Exception { public UserFacingException(String message) { super(message, null); } public UserFacingException(String message, int defaultsMask) { super(message, null); } public UserFacingException(String message, Throwable cause) { super(message, cause); } }
