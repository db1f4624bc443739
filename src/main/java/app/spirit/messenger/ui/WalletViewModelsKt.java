/*
 * Holds two fixed lookup sets and turns a caught Throwable into a sentence for the user. The
 * sentence is chosen only by the Throwable's type, code and status, so no text from the failure
 * itself reaches the screen. walletMessage tests in a fixed order: network errors first, then
 * WalletEngine$WalletProblem codes, then WalletException codes and status, and finally a generic
 * fallback.
 */
package app.spirit.messenger.ui;

import app.spirit.identity.WalletEngine;
import app.spirit.identity.WalletException;
import app.spirit.ui.screens.wallet.BuyStep;

import java.io.IOException;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

/** Maps our typed failure to the words shown to the user (no service string echoed). */
public abstract class WalletViewModelsKt {

  /**
   * A set of two status strings built once from an array; membership checks do not depend on the
   * order in which they were given.
   */
  public static final Set OPEN = ArraysKt.toSet(new String[]{"awaiting_payment", "issuing"});

  /** The buy steps that come after the Paystack payment. */
  public static final Set AFTER_PAYSTACK = ArraysKt.toSet(new BuyStep[]{
      BuyStep.Confirming, BuyStep.Funding, BuyStep.Slow, BuyStep.Failed
  });

  /** The message shown to the user for a wallet failure. */
  public static final String walletMessage(final Throwable e) {
    // Any IOException, including its subclasses, is treated as a connection problem before any
    // code is read.
    if (e instanceof IOException) {
      return "Couldn't reach the wallet service. Check your connection and try again.";
    }
    if ((e instanceof WalletEngine.WalletProblem) && ((WalletEngine.WalletProblem) e).getCode().equals("not_enough_matured")) {
      return "Not enough credit is past the waiting period yet.";
    }
    if ((e instanceof WalletEngine.WalletProblem)
        && StringsKt.startsWith(((WalletEngine.WalletProblem) e).getCode(), "key_list", false)) {
      return "The wallet's keys couldn't be checked. Please update Spirit.";
    }
    // Must follow the two code checks above: a WalletEngine$WalletProblem with any other code,
    // such as "other", ends here.
    if (e instanceof WalletEngine.WalletProblem) {
      return "The wallet isn't ready yet. Please try again later.";
    }
    if (e instanceof WalletException) {
      final WalletException err = (WalletException) e;
      final String code = err.code;
      switch (code) {
        case "not_live":
        case "not_configured":
        case "wrong_mode":
          return "The wallet isn't available in this build.";
        case "paused":
          return "The wallet is paused right now. Please try again later.";
        case "invalid_number":
          return "Check the mobile money number.";
        case "invalid_amount":
        case "amount_too_small":
          return "Choose a larger whole amount.";
        case "purchase_failed":
          return "The payment service is unavailable. Please try again later.";
        case "refused":
          return "Not accepted: a limit was reached, or this credit was already used.";
        case "rate_limited":
          return "Too many number checks right now. Please wait a minute.";
        case "over_limit":
          return "That's more than one redemption allows.";
      }
      // Codes not listed above fall through to the status check: 503 gives the unavailable
      // message, while 404 continues to the generic text below.
      if (err.status >= 500) {
        return "The wallet service is unavailable. Please try again later.";
      }
    }
    // Reached for any other Throwable, and also for null, because instanceof is false for null.
    return "Something went wrong. Please try again.";
  }
}
