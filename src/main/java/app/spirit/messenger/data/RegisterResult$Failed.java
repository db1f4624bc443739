/*
 * Registration outcome carrying a failure message, compared and hashed by that message alone.
 */
package app.spirit.messenger.data;

public final class RegisterResult$Failed implements RegisterResult {

    public final String message;

    /**
     * The message must be non-null, because hashCode and equals call methods on it.
     */
    public RegisterResult$Failed(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "Failed(message=" + this.message + ")";
    }

    @Override
    public int hashCode() {
        return this.message.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RegisterResult$Failed)) return false;
        return this.message.equals(((RegisterResult$Failed) o).message);
    }
}
