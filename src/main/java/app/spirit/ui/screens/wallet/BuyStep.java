/*
 * Declares the states a wallet buy flow moves between, by name.
 */
package app.spirit.ui.screens.wallet;

public enum BuyStep {
    Choose, Pin, Confirming, Funding, Done, Slow, Failed
}
