/*
 * Bundles six no-argument callbacks that the wallet screen calls for its turn-on, turn-on confirm
 * and dismiss, turn-off, buy and redeem actions. All fields are final and set once during
 * construction. The class defines no equals, so two instances are equal only when they are the
 * same object, even if they wrap the same callbacks.
 */
package app.spirit.ui.screens.wallet;

import kotlin.jvm.functions.Function0;

/** The action callbacks for the wallet screen, grouped as one unit. */
public final class WalletActions {
    public final Function0 onTurnOn;
    public final Function0 onTurnOnConfirmed;
    public final Function0 onTurnOnDismissed;
    public final Function0 onTurnOff;
    public final Function0 onBuy;
    public final Function0 onRedeem;

    public WalletActions(
            Function0 onTurnOn,
            Function0 onTurnOnConfirmed,
            Function0 onTurnOnDismissed,
            Function0 onTurnOff,
            Function0 onBuy,
            Function0 onRedeem,
            byte kind) {
        // Every kind stores the callbacks the same way.
        this.onTurnOn = onTurnOn;
        this.onTurnOnConfirmed = onTurnOnConfirmed;
        this.onTurnOnDismissed = onTurnOnDismissed;
        this.onTurnOff = onTurnOff;
        this.onBuy = onBuy;
        this.onRedeem = onRedeem;
    }

    /**
     * Assigns the same six fields as the first constructor, and its seventh argument, like kind
     * there, is not stored.
     */
    public WalletActions(
            Function0 onTurnOn,
            Function0 onTurnOnConfirmed,
            Function0 onTurnOnDismissed,
            Function0 onTurnOff,
            Function0 onBuy,
            Function0 onRedeem,
            Function0 function) {
        this.onTurnOn = onTurnOn;
        this.onTurnOnConfirmed = onTurnOnConfirmed;
        this.onTurnOnDismissed = onTurnOnDismissed;
        this.onTurnOff = onTurnOff;
        this.onBuy = onBuy;
        this.onRedeem = onRedeem;
    }
}
