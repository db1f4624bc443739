/*
 * Singleton outcome meaning registration created the account; callers use INSTANCE.
 */
package app.spirit.messenger.data;

public final class RegisterResult$Created implements RegisterResult {

    public static final RegisterResult$Created INSTANCE = new RegisterResult$Created();

    @Override
    public boolean equals(Object o) {
        // Any instance equals any other, so a separately built instance still compares equal to
        // INSTANCE.
        if (this == o) return true;
        if (!(o instanceof RegisterResult$Created)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Returns a fixed constant, which stays consistent with every instance being equal.
        return 902962291;
    }

    @Override
    public String toString() {
        return "Created";
    }
}
