/*
 * Singleton outcome for a registration whose verification was rejected; callers use INSTANCE.
 */
package app.spirit.messenger.data;

public final class RegisterResult$VerificationRejected implements RegisterResult {

    public static final RegisterResult$VerificationRejected INSTANCE = new RegisterResult$VerificationRejected();

    @Override
    public boolean equals(Object o) {
        // All instances compare equal and share one fixed hash, so any instance matches INSTANCE.
        if (this == o) return true;
        if (!(o instanceof RegisterResult$VerificationRejected)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return -426967026;
    }

    @Override
    public String toString() {
        return "VerificationRejected";
    }
}
