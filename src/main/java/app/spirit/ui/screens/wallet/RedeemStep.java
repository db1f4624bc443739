/*
 * Declares four redeem states, whose ordinal values follow declaration order.
 */
package app.spirit.ui.screens.wallet;

/** The redeem sheet's steps. */
public enum RedeemStep {
    Choose,
    Confirm,
    Pin,
    Sent,
}
