/*
 * The app's throw helper that the optimizer placed under this name: the camera image conversions
 * call it to refuse an image they can't convert.
 */
package com.google.firebase.messaging;

public final class FirebaseMessaging$AutoInit$$ExternalSyntheticLambda0 {
    private FirebaseMessaging$AutoInit$$ExternalSyntheticLambda0() {
    }

    /** Refuses with the message. */
    public static void m(String message) {
        throw new IllegalArgumentException(message);
    }

    /** Refuses an image of the given format; the message names the format after the prefix. */
    public static void m(int format, String prefix) {
        throw new IllegalArgumentException(prefix + format);
    }
}
