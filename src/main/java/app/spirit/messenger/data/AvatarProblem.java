/*
 * Checked exception carrying only a message, with no cause attached.
 */
package app.spirit.messenger.data;

public final class AvatarProblem extends Exception {

    public AvatarProblem(String message) {
        super(message);
    }
}
