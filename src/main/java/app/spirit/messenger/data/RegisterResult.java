package app.spirit.messenger.data;

/** Outcome of registration, with the username rejection surfaced distinctly. */
public interface RegisterResult {

    /*
     * Singleton outcome meaning registration created the account; callers use INSTANCE.
     */
    final class Created implements RegisterResult {

        public static final Created INSTANCE = new Created();

        @Override
        public boolean equals(Object o) {
            // Any instance equals any other, so a separately built instance still compares equal to
            // INSTANCE.
            if (this == o) return true;
            if (!(o instanceof Created)) return false;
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

    /*
     * Registration outcome carrying a failure message, compared and hashed by that message alone.
     */
    final class Failed implements RegisterResult {

        public final String message;

        /**
         * The message must be non-null, because hashCode and equals call methods on it.
         */
        public Failed(String message) {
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
            if (!(o instanceof Failed)) return false;
            return this.message.equals(((Failed) o).message);
        }
    }

    /*
     * Singleton outcome for a username the registration rejected as invalid; callers use INSTANCE.
     */
    final class InvalidUsername implements RegisterResult {

        public static final InvalidUsername INSTANCE = new InvalidUsername();

        @Override
        public boolean equals(Object o) {
            // All instances compare equal and share one fixed hash, so matching does not depend on
            // identity.
            if (this == o) return true;
            if (!(o instanceof InvalidUsername)) return false;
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

    /*
     * Singleton outcome for a username that is already taken; callers use INSTANCE.
     */
    final class UsernameTaken implements RegisterResult {

        public static final UsernameTaken INSTANCE = new UsernameTaken();

        @Override
        public boolean equals(Object o) {
            // All instances compare equal and share one fixed hash, so any instance matches INSTANCE.
            if (this == o) return true;
            if (!(o instanceof UsernameTaken)) return false;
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

    /*
     * Singleton outcome for a registration whose verification was rejected; callers use INSTANCE.
     */
    final class VerificationRejected implements RegisterResult {

        public static final VerificationRejected INSTANCE = new VerificationRejected();

        @Override
        public boolean equals(Object o) {
            // All instances compare equal and share one fixed hash, so any instance matches INSTANCE.
            if (this == o) return true;
            if (!(o instanceof VerificationRejected)) return false;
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
}
