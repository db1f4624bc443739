/*
 * Singleton outcome for a username the registration rejected as invalid; callers use INSTANCE.
 */
package app.spirit.messenger.data;

public final class RegisterResult$InvalidUsername implements RegisterResult {

    public static final RegisterResult$InvalidUsername INSTANCE = new RegisterResult$InvalidUsername();

    @Override
    public boolean equals(Object o) {
        // All instances compare equal and share one fixed hash, so matching does not depend on
        // identity.
        if (this == o) return true;
        if (!(o instanceof RegisterResult$InvalidUsername)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return -484910472;
    }

    @Override
    public String toString() {
        return "InvalidUsername";
    }
}
