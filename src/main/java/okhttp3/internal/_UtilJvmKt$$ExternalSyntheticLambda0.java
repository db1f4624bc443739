/*
 * The app's shared throw helpers that the optimizer placed under this name: m(message) is a failed
 * state check (IllegalStateException), m$1(message) a failed argument check
 * (IllegalArgumentException), m$2(message) a refusal reported by a service (IllegalStateException).
 */
package okhttp3.internal;

public final class _UtilJvmKt$$ExternalSyntheticLambda0 {
    private _UtilJvmKt$$ExternalSyntheticLambda0() {
    }

    public static void m(String message) {
        throw new IllegalStateException(message);
    }

    public static void m$1(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void m$2(String message) {
        throw new IllegalStateException(message);
    }
}
