/*
 * One Function2 dispatches on $r8$classId to one of twenty-one composable targets, and each target
 * receives the four captured values plus the composer and a flags value. Each constructor stores
 * its arguments into f$0 to f$3 in its own order. invoke reads the fields back by position and
 * casts them to the types each target expects. Case 1 is the only branch that emits layout itself:
 * it builds a Box-style node whose positioning callback and context menu both capture the same
 * MutableState.
 */
package app.spirit.messenger.ui;

import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap;
import androidx.compose.ui.AbsoluteAlignment;
import androidx.compose.ui.Alignment$Companion;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.AndroidImageBitmap;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.layout.RulerKt;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.node.ComposeUiNode$Companion;
import androidx.compose.ui.node.LayoutNode;
import androidx.navigation.NavHostController;
import androidx.work.Configuration;

import app.spirit.messenger.variant.Variant;
import app.spirit.ui.screens.contacts.MyQrUiState;
import app.spirit.ui.screens.contacts.QrScreensKt;
import app.spirit.ui.screens.contacts.UpdateCardUi;
import app.spirit.ui.screens.conversation.CallScreenUi;
import app.spirit.ui.screens.conversation.CallScreensKt;
import app.spirit.ui.screens.conversation.ChatLockActions;
import app.spirit.ui.screens.conversation.ChatLockUiState;
import app.spirit.ui.screens.conversation.ProtectedViewerUi;
import app.spirit.ui.screens.onboarding.VerifyChoiceUiState;
import app.spirit.ui.screens.onboarding.VerifyScreensKt;
import app.spirit.ui.screens.profile.GalleryScreensKt;
import app.spirit.ui.screens.profile.GalleryViewerUi;
import app.spirit.ui.screens.profile.OpenSourceLicencesUi;
import app.spirit.ui.screens.profile.ProfileIdentityUi;
import app.spirit.ui.screens.services.DeliverUi;
import app.spirit.ui.screens.services.MarketGridKt;
import app.spirit.ui.screens.services.MyListingsActions;
import app.spirit.ui.screens.services.OrdersHubUi;
import app.spirit.ui.screens.services.ProviderUi;
import app.spirit.ui.screens.services.SellerDashboardUi;
import app.spirit.ui.screens.services.ServicesScreensKt;
import app.spirit.ui.screens.spiritmode.ProtectedMediaSettingsUi;
import app.spirit.ui.screens.spiritmode.ProtectedV2ViewerUi;
import app.spirit.ui.screens.spiritmode.SpiritChatPartsKt;
import app.spirit.ui.screens.spiritmode.SpiritChatUi;
import app.spirit.ui.screens.spiritmode.ProtectedViewerActions;

import java.io.File;
import java.util.List;

import kotlin.Function;
import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import okhttp3.Dispatcher;

public final class InstantNavHostKt$$ExternalSyntheticLambda4 implements Function2 {
  /**
   * Selects the branch in invoke. Values 0 to 19 have their own cases, and every other value,
   * including a negative byte, falls to ProtectedMediaSettingsScreen.
   */
  public final byte $r8$classId;
  /**
   * The slots are typed Object because each case casts them differently; for example, case 0
   * treats f$0 as a NavHostController, while case 3 treats it as an UpdateCardUi.
   */
  public final Object f$0;
  public final Object f$1;
  public final Object f$2;
  public final Object f$3;

  /**
   * This constructor always sets classId 1. It maps height to f$0, content to f$1, the modifier to
   * f$2 and the menu provider to f$3, which matches the casts in case 1.
   */
  public InstantNavHostKt$$ExternalSyntheticLambda4(Modifier modifier, MutableState height,
      ComposableLambdaImpl weightedContent, BasicTextContextMenuProvider contextMenuProvider) {
    this.$r8$classId = 1;
    this.f$2 = modifier;
    this.f$0 = height;
    this.f$1 = weightedContent;
    this.f$3 = contextMenuProvider;
  }

  /**
   * third goes to f$3 and fourth to f$2, swapping the last two, so callers must order arguments
   * with that swap in mind; the int is unused.
   */
  public InstantNavHostKt$$ExternalSyntheticLambda4(Object first, Object second, Object third, Object fourth, int i, byte b) {
    this.$r8$classId = b;
    this.f$0 = first;
    this.f$1 = second;
    this.f$3 = third;
    this.f$2 = fourth;
  }

  /**
   * This is a straight positional mapping from first to f$0 through function to f$3; the int is
   * unused.
   */
  public InstantNavHostKt$$ExternalSyntheticLambda4(Object first, Object second, Object third, Function function, int i, byte b) {
    this.$r8$classId = b;
    this.f$0 = first;
    this.f$1 = second;
    this.f$2 = third;
    this.f$3 = function;
  }

  /**
   * callback goes to f$3 and action to f$1, so in cases such as 10 the Function1 lands where
   * invoke casts captured3 to Function1 and the Function0 lands where it casts captured1.
   */
  public InstantNavHostKt$$ExternalSyntheticLambda4(Object first, Function1 callback, Function0 action, Object last, int i, byte b) {
    this.$r8$classId = b;
    this.f$0 = first;
    this.f$3 = callback;
    this.f$1 = action;
    this.f$2 = last;
  }

  @Override
  public final Object invoke(Object composerObject, Object changed) {
    Unit unit = Unit.INSTANCE;
    Object captured2 = this.f$2;
    Object captured1 = this.f$1;
    Object captured3 = this.f$3;
    Object captured0 = this.f$0;
    switch (this.$r8$classId) {
      // Re-invokes InstantNavHost with the controller, peer address, modifier and verify callback;
      // changed is unboxed but ignored in favour of updateChangedFlags(49).
      case 0:
        NavHostController nav = (NavHostController) captured0;
        String peerAddress = (String) captured1;
        Function1 onOpenVerify = (Function1) captured3;
        GapComposer gapComposer = (GapComposer) composerObject;
        ((Integer) changed).intValue();
        SetsKt.InstantNavHost(nav, peerAddress, (Modifier) captured2, onOpenVerify, gapComposer, Updater.updateChangedFlags(49));
        return unit;
      case 1:
        final MutableState height = (MutableState) captured0;
        final ComposableLambdaImpl weightedContent = (ComposableLambdaImpl) captured1;
        final BasicTextContextMenuProvider contextMenuProvider = (BasicTextContextMenuProvider) captured3;
        Modifier modifier2 = (Modifier) captured2;
        GapComposer gapComposer2 = (GapComposer) composerObject;
        int intValue = ((Integer) changed).intValue();
        // Uses the same skip test as other composable bodies: bit 0 of changed is passed through,
        // and the second argument is false only when the low two bits equal 2. For changed = 2,
        // skipToGroupEnd runs and nothing is emitted.
        if (gapComposer2.shouldExecute(intValue & 1, (intValue & 3) != 2)) {
          // rememberedValue returns Composer$Companion.Empty only when nothing is stored yet. The
          // position callback, which captures height, is built and stored only then, so later runs
          // reuse the same instance.
          Object nextSlot = gapComposer2.rememberedValue();
          NeverEqualPolicy empty = Composer$Companion.Empty;
          if (nextSlot == empty) {
            nextSlot = new ChatRouteKt$$ExternalSyntheticLambda54(height, (byte) 5);
            gapComposer2.updateRememberedValue(nextSlot);
          }
          // The remembered callback is attached through onGloballyPositioned to the modifier that
          // came from f$2.
          Modifier ownerScope = RulerKt.onGloballyPositioned(modifier2, (Function1) nextSlot);
          MeasurePolicy measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment$Companion.TopStart, true);
          // The key hash, the composition locals and the materialized modifier are all gathered
          // before the node is opened, so they can be applied to it right after.
          int hashCodeOfKey = Long.hashCode(gapComposer2.compositeKeyHashCode);
          PersistentCompositionLocalHashMap currentCompositionLocalMap = gapComposer2.currentCompositionLocalScope();
          Modifier materializeModifier = AbsoluteAlignment.materializeModifier(gapComposer2, ownerScope);
          ComposeUiNode.Companion_2.getClass();
          // startReusableNode opens the node, createNode runs when the composer is inserting, and
          // useNode runs otherwise. The measure policy, composition locals and key hash are then
          // set, reconcile_impl runs, and the modifier is applied last.
          gapComposer2.startReusableNode();
          if (gapComposer2.inserting) {
            gapComposer2.createNode(LayoutNode.Constructor);
          } else {
            gapComposer2.useNode();
          }
          Updater.set_impl(gapComposer2, measurePolicy, ComposeUiNode$Companion.SetMeasurePolicy);
          Updater.set_impl(gapComposer2, currentCompositionLocalMap, ComposeUiNode$Companion.SetResolvedCompositionLocals);
          Updater.set_impl(gapComposer2, hashCodeOfKey, ComposeUiNode$Companion.SetCompositeKeyHash);
          Updater.reconcile_impl(gapComposer2);
          Updater.set_impl(gapComposer2, materializeModifier, ComposeUiNode$Companion.SetModifier);
          // The weighted content is emitted inside the node before the context menu, so the menu
          // is the node's last child.
          weightedContent.invoke(gapComposer2, 0);
          // A second remembered callback, also capturing height, is created on the first pass only
          // and handed to ContextMenu as its Function0.
          Object nextSlot2 = gapComposer2.rememberedValue();
          if (nextSlot2 == empty) {
            nextSlot2 = new SpiritAppKt$$ExternalSyntheticLambda0(height, (byte) 7);
            gapComposer2.updateRememberedValue(nextSlot2);
          }
          contextMenuProvider.ContextMenu((Function0) nextSlot2, gapComposer2, 6);
          // end(true) closes the node opened by startReusableNode; it runs only on the executing
          // path, while the skipping path uses skipToGroupEnd instead.
          gapComposer2.end(true);
        } else {
          gapComposer2.skipToGroupEnd();
        }
        return unit;
      // Delegates to the captured Variant's Recorder. Unlike the other cases, changed is not even
      // unboxed here.
      case 2:
        ((Variant) captured0).Recorder((File) captured1, (Function1) captured3, (Function0) captured2, (GapComposer) composerObject, Updater.updateChangedFlags(385));
        return unit;
      // Cases 3 to 5 are QR-screen cards and share one layout: f$0 is the state or first callback,
      // f$1 and f$3 are callbacks, and f$2 is the Modifier.
      case 3:
        QrScreensKt.UpdateCard((UpdateCardUi) captured0, (Function0) captured1, (Function0) captured3, (Modifier) captured2, (GapComposer) composerObject, Updater.updateChangedFlags(3073));
        return unit;
      case 4:
        QrScreensKt.BackupCheckCard((Function0) captured0, (Function0) captured1, (Function0) captured3, (Modifier) captured2, (GapComposer) composerObject, Updater.updateChangedFlags(3073));
        return unit;
      case 5:
        QrScreensKt.MyQrScreen((MyQrUiState) captured0, (Function0) captured1, (Function0) captured3, (Modifier) captured2, (GapComposer) composerObject, Updater.updateChangedFlags(9));
        return unit;
      // captured1 is cast to AndroidImageBitmap and captured3 to Configuration; if the constructor
      // ordering does not match, these casts throw ClassCastException.
      case 6:
        CallScreenUi ui = (CallScreenUi) captured0;
        AndroidImageBitmap currentVideo = (AndroidImageBitmap) captured1;
        Configuration onHangUp = (Configuration) captured3;
        Modifier modifier3 = (Modifier) captured2;
        GapComposer gapComposer3 = (GapComposer) composerObject;
        ((Integer) changed).intValue();
        CallScreensKt.CallScreen(ui, currentVideo, onHangUp, modifier3, gapComposer3, Updater.updateChangedFlags(1));
        return unit;
      // The list comes from f$0, the Function1 from f$3 and the Function0 from f$1, so the call
      // order differs from the field order.
      case 7:
        List items = (List) captured0;
        Function1 onOpen = (Function1) captured3;
        Function0 onPanicWipe = (Function0) captured1;
        Modifier modifier4 = (Modifier) captured2;
        GapComposer gapComposer4 = (GapComposer) composerObject;
        ((Integer) changed).intValue();
        CallScreensKt.LockedChatsScreen(items, onOpen, onPanicWipe, modifier4, gapComposer4, Updater.updateChangedFlags(1));
        return unit;
      case 8:
        ChatLockUiState ui2 = (ChatLockUiState) captured0;
        ChatLockActions actions = (ChatLockActions) captured1;
        Function0 onDone = (Function0) captured3;
        Modifier modifier5 = (Modifier) captured2;
        GapComposer gapComposer5 = (GapComposer) composerObject;
        ((Integer) changed).intValue();
        CallScreensKt.ChatLockSetupScreen(ui2, actions, onDone, modifier5, gapComposer5, Updater.updateChangedFlags(1));
        return unit;
      case 9:
        // The layout matches case 6, except that captured3 is cast to Dispatcher.
        ProtectedViewerUi ui3 = (ProtectedViewerUi) captured0;
        AndroidImageBitmap currentVideo2 = (AndroidImageBitmap) captured1;
        Dispatcher onClose = (Dispatcher) captured3;
        Modifier modifier6 = (Modifier) captured2;
        GapComposer gapComposer6 = (GapComposer) composerObject;
        ((Integer) changed).intValue();
        CallScreensKt.ProtectedViewerScreen(ui3, currentVideo2, onClose, modifier6, gapComposer6, Updater.updateChangedFlags(1));
        return unit;
      case 10:
        VerifyScreensKt.VerifyChoiceScreen((VerifyChoiceUiState) captured0, (Function1) captured3, (Function0) captured1, (Modifier) captured2, (GapComposer) composerObject, Updater.updateChangedFlags(1));
        return unit;
      // Here the Modifier from f$2 goes in third position and the Function3 from f$3 goes last,
      // unlike most cases.
      case 11:
        GalleryScreensKt.GalleryViewerScreen((GalleryViewerUi) captured0, (MyListingsActions) captured1, (Modifier) captured2, (Function3) captured3, (GapComposer) composerObject, Updater.updateChangedFlags(9));
        return unit;
      case 12:
        GalleryScreensKt.OpenSourceLicencesScreen((OpenSourceLicencesUi) captured0, (Function1) captured3, (Function0) captured1, (Modifier) captured2, (GapComposer) composerObject, Updater.updateChangedFlags(9));
        return unit;
      // No Modifier is passed here: f$2 is cast to Function0 and f$3 to Function2.
      case 13:
        ProfileIdentityUi ui4 = (ProfileIdentityUi) captured0;
        Function0 peerFingerprintFull = (Function0) captured1;
        Function0 onInvite = (Function0) captured2;
        Function2 peerFingerprintShort = (Function2) captured3;
        GapComposer gapComposer7 = (GapComposer) composerObject;
        ((Integer) changed).intValue();
        GalleryScreensKt.ProfileIdentityHeader(ui4, peerFingerprintFull, onInvite, peerFingerprintShort, gapComposer7, Updater.updateChangedFlags(1));
        return unit;
      case 14:
        OrdersHubUi ordersHubUi = (OrdersHubUi) captured0;
        Function1 onOrderClick = (Function1) captured3;
        Function0 onSellerMode = (Function0) captured1;
        Modifier modifier7 = (Modifier) captured2;
        GapComposer gapComposer8 = (GapComposer) composerObject;
        ((Integer) changed).intValue();
        MarketGridKt.OrdersHubScreen(ordersHubUi, onOrderClick, onSellerMode, modifier7, gapComposer8, Updater.updateChangedFlags(9));
        return unit;
      // DeliverSheet takes two Function0 values, from f$1 and f$2, and no Modifier.
      case 15:
        MarketGridKt.DeliverSheet((DeliverUi) captured0, (Function1) captured3, (Function0) captured1, (Function0) captured2, (GapComposer) composerObject, Updater.updateChangedFlags(1));
        return unit;
      case 16:
        SellerDashboardUi sellerDashboardUi = (SellerDashboardUi) captured0;
        Function0 onFeatureService = (Function0) captured1;
        Function1 onOpenListing = (Function1) captured3;
        Modifier modifier8 = (Modifier) captured2;
        GapComposer gapComposer9 = (GapComposer) composerObject;
        ((Integer) changed).intValue();
        MarketGridKt.SellerDashboardScreen(sellerDashboardUi, onFeatureService, onOpenListing, modifier8, gapComposer9, Updater.updateChangedFlags(9));
        return unit;
      case 17:
        ProviderUi providerUi = (ProviderUi) captured0;
        Function0 onBook = (Function0) captured1;
        Function1 onReview = (Function1) captured3;
        Modifier modifier9 = (Modifier) captured2;
        GapComposer gapComposer10 = (GapComposer) composerObject;
        ((Integer) changed).intValue();
        ServicesScreensKt.ProviderScreen(providerUi, onBook, onReview, modifier9, gapComposer10, Updater.updateChangedFlags(9));
        return unit;
      // Uses the same ordering as case 11: the Modifier from f$2 goes third and the composable
      // lambda from f$3 goes last.
      case 18:
        ProtectedV2ViewerUi ui5 = (ProtectedV2ViewerUi) captured0;
        ProtectedViewerActions actions2 = (ProtectedViewerActions) captured1;
        Modifier modifier10 = (Modifier) captured2;
        ComposableLambdaImpl onDecline = (ComposableLambdaImpl) captured3;
        GapComposer gapComposer11 = (GapComposer) composerObject;
        ((Integer) changed).intValue();
        SpiritChatPartsKt.ProtectedV2ViewerScreen(ui5, actions2, modifier10, onDecline, gapComposer11, Updater.updateChangedFlags(3073));
        return unit;
      // The Modifier again sits third, and f$3 is cast to Function0 rather than Function1.
      case 19:
        SpiritChatUi ui6 = (SpiritChatUi) captured0;
        Function0 peerFingerprintFull2 = (Function0) captured1;
        Modifier modifier11 = (Modifier) captured2;
        Function0 onRestore = (Function0) captured3;
        GapComposer gapComposer12 = (GapComposer) composerObject;
        ((Integer) changed).intValue();
        SpiritChatPartsKt.SpiritLockedChat(ui6, peerFingerprintFull2, modifier11, onRestore, gapComposer12, Updater.updateChangedFlags(1));
        return unit;
      // Reached for any classId outside 0 to 19, so a wrong id silently renders
      // ProtectedMediaSettingsScreen instead of failing.
      default:
        ProtectedMediaSettingsUi ui7 = (ProtectedMediaSettingsUi) captured0;
        Function0 peerFingerprintFull3 = (Function0) captured1;
        Function1 onSetWindow = (Function1) captured3;
        Modifier modifier12 = (Modifier) captured2;
        GapComposer gapComposer13 = (GapComposer) composerObject;
        ((Integer) changed).intValue();
        SpiritChatPartsKt.ProtectedMediaSettingsScreen(ui7, peerFingerprintFull3, onSetWindow, modifier12, gapComposer13, Updater.updateChangedFlags(1));
        return unit;
    }
  }
}
