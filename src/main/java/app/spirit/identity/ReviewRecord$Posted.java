/*
 * Stateless singleton marking a posted review; encode writes only its state.
 */
package app.spirit.identity;

public final class ReviewRecord$Posted extends ReviewRecord {
    public static final ReviewRecord$Posted INSTANCE = new ReviewRecord$Posted();
}
