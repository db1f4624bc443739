/*
 * Checked exception whose only state is the message the caller supplies.
 */
package app.spirit.messenger.data;

/**
 * Why an order could not be completed; the message says why.
 */
public final class OrderProblem extends Exception {
    public OrderProblem(String message) {
        super(message);
    }
}
