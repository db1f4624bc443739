/*
 * Checked exception that carries only a message and no cause.
 */
package app.spirit.messenger.data;

public final class GalleryProblem extends Exception {

    public GalleryProblem(String message) {
        super(message);
    }
}
