/*
 * Bundles the navigation controller, messenger, session and callbacks that an embedded feature
 * needs, so a feature reaches the core through this one object. Every field is a final reference
 * fixed at construction. walletReturn exposes state, and the callbacks let a feature report back
 * or switch tabs.
 */
package app.spirit.messenger.variant;

import androidx.navigation.NavHostController;

import app.spirit.messenger.data.AppSession;
import app.spirit.messenger.data.Messenger;
import app.spirit.messenger.ui.SpiritAppLambda4;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.StateFlow;

/** What the core hands to the features it embeds. */
public final class FeatureHost {

  public final NavHostController nav;

  public final Messenger messenger;

  public final AppSession lock;

  /** Called before a feature sends the user out of the app. */
  public final Function0 onLeavingApp;

  public final Function0 spiritKeys;

  /**
   * Exposed as a StateFlow, so readers always see its latest value.
   */
  public final StateFlow<Boolean> walletReturn;

  /** Called once the wallet return has been handled. */
  public final Function0 onWalletReturnHandled;

  public final Function0 features;

  /** Opens one of the core's tabs. */
  public final SpiritAppLambda4 onTab;

  /**
   * Stores each argument exactly as given, with no null checks, so a null passed here fails only
   * later, when a feature uses that field.
   */
  public FeatureHost(
      final NavHostController nav,
      final Messenger messenger,
      final AppSession lock,
      final Function0 onLeavingApp,
      final Function0 spiritKeys,
      final StateFlow<Boolean> walletReturn,
      final Function0 onWalletReturnHandled,
      final Function0 features,
      final SpiritAppLambda4 onTab) {
    this.nav = nav;
    this.messenger = messenger;
    this.lock = lock;
    this.onLeavingApp = onLeavingApp;
    this.spiritKeys = spiritKeys;
    this.walletReturn = walletReturn;
    this.onWalletReturnHandled = onWalletReturnHandled;
    this.features = features;
    this.onTab = onTab;
  }
}
