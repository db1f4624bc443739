/*
 * Singleton outcome for a username that is already taken; callers use INSTANCE.
 */
package app.spirit.messenger.data;

public final class RegisterResult$UsernameTaken implements RegisterResult {

    public static final RegisterResult$UsernameTaken INSTANCE = new RegisterResult$UsernameTaken();

    @Override
    public boolean equals(Object o) {
        // All instances compare equal and share one fixed hash, so any instance matches INSTANCE.
        if (this == o) return true;
        if (!(o instanceof RegisterResult$UsernameTaken)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return 2082603740;
    }

    @Override
    public String toString() {
        return "UsernameTaken";
    }
}
