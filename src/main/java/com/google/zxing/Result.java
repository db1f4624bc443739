/*
 * The app's own holder under this library name. In the call engine it ties peer-connection events
 * to their listener: text holds the CallCoordinator and resultMetadata the AudioCallEngine the
 * events are reported as.
 */
package com.google.zxing;

public final class Result {
    public final Object text;
    public final Object resultMetadata;

    public Result(Object text, Object resultMetadata) {
        this.text = text;
        this.resultMetadata = resultMetadata;
    }

    /** A holder of one value, such as the camera presence detector of a protected view. */
    public Result(Object text) {
        this(text, null);
    }

    /**
     * A runner of the two values; classId 9 is the keystore runner: text the authenticator,
     * resultMetadata the keystore holder (see run in MessengerHubs.kt).
     */
    public Result(Object text, Object resultMetadata, int classId) {
        this(text, resultMetadata);
    }
}
