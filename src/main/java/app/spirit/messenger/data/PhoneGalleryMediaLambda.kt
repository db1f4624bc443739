/*
 * Runs one of thirteen short suspend bodies inside a single lambda class, and the constructor's
 * classId picks which body runs. invoke builds a fresh instance around the caller's continuation,
 * then enters invokeSuspend with a Unit success. Each body casts receiver and argument to the
 * types its branch needs and starts one suspending call, with this instance as that call's
 * continuation. The Boolean label tells the first entry apart from the resume after that call
 * completes. Bodies 2 and 3 also wait on a session channel and then always run cleanup before they
 * return or rethrow.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.spirit.messenger.data

import android.content.Context
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.camera.camera2.impl.UseCaseCameraRequestControl
import androidx.camera.camera2.impl.UseCaseCameraRequestControlImpl
import androidx.camera.camera2.impl.UseCaseCameraRequestControlImpl.InfoBundle
import androidx.camera.core.Preview
import androidx.compose.foundation.text.contextmenu.internal.AndroidTextContextMenuToolbarProvider
import androidx.compose.foundation.text.contextmenu.internal.AndroidTextContextMenuToolbarProvider.TextActionModeCallbackImpl
import androidx.compose.foundation.text.contextmenu.internal.AndroidTextContextMenuToolbarProvider.TextContextMenuSessionImpl
import androidx.compose.foundation.text.contextmenu.internal.FloatingTextActionModeCallback
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider.SessionImpl
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import app.relay.crypto.BackupCipher
import app.relay.storage.PinGuard
import app.relay.storage.SpiritKeystore
import app.spirit.identity.MarketClient
import app.spirit.identity.ProtectedBreachReason
import app.spirit.messenger.protectedmedia.ProtectedEffect
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
import app.spirit.messenger.protectedmedia.ProtectedViewerController
import app.spirit.messenger.spiritmode.AndroidXSpiritAuthenticator
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.messenger.ui.AddGalleryViewModel
import app.spirit.messenger.ui.AddGalleryViewModelOnVideoLambda
import com.google.zxing.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import androidx.camera.camera2.impl.createCaptureRequestOption
import androidx.camera.camera2.pipe.core.isLogLevelEnabled
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Several suspend lambda bodies sharing one class; classId selects the body.
internal class PhoneGalleryMediaLambda(
    val receiver: Any?,
    val argument: Any?,
    completion: Continuation<Any?>?,
    private val classId: Byte,
) : SuspendLambda(1, completion), Function1<Continuation<Any?>, Any?> {
    /**
     * False on the first entry. It is set to true just before the suspending call starts, so a
     * later resume through invokeSuspend takes the branch that only unwraps the delivered result.
     */
    @JvmField
    var label: Boolean = false

    /**
     * Each call makes a new instance with p1 as its completion, so repeated invocations never
     * share a label. A receiver or argument of the wrong type for the chosen id fails its cast
     * with ClassCastException before any work starts. For example, id 8 with a
     * ProtectedV2ViewerController receiver throws here.
     */
    override operator fun invoke(p1: Continuation<Any?>): Any? {
        return when (classId.toInt()) {
            0 -> PhoneGalleryMediaLambda(receiver as GalleryClient, argument as String, p1, 0).invokeSuspend(kotlin.Result.success(Unit));
            1 -> PhoneGalleryMediaLambda(receiver as UseCaseCameraRequestControlImpl, argument as List<CaptureRequest.Key<*>>, p1, 1).invokeSuspend(kotlin.Result.success(Unit));
            2 -> PhoneGalleryMediaLambda(receiver as AndroidTextContextMenuToolbarProvider, argument as TextContextMenuDataProvider, p1, 2).invokeSuspend(kotlin.Result.success(Unit));
            3 -> PhoneGalleryMediaLambda(receiver as BasicTextContextMenuProvider, argument as SessionImpl, p1, 3).invokeSuspend(kotlin.Result.success(Unit));
            4 -> PhoneGalleryMediaLambda(receiver as Messenger, argument as BackupCipher, p1, 4).invokeSuspend(kotlin.Result.success(Unit));
            5 -> PhoneGalleryMediaLambda(receiver as PhoneAvatarStudio, argument as String, p1, 5).invokeSuspend(kotlin.Result.success(Unit));
            6 -> PhoneGalleryMediaLambda(receiver as PhoneMarket, argument as Function4<MarketClient, String, PhoneMarket.Stored, Continuation<Any?>, Any?>, p1, 6).invokeSuspend(kotlin.Result.success(Unit));
            7 -> PhoneGalleryMediaLambda(receiver as ProtectedV2ViewerController, argument as ProtectedBreachReason, p1, 7).invokeSuspend(kotlin.Result.success(Unit));
            8 -> PhoneGalleryMediaLambda(receiver as ProtectedViewerController, argument as ProtectedEffect.CountView, p1, 8).invokeSuspend(kotlin.Result.success(Unit));
            9 -> PhoneGalleryMediaLambda(receiver as ProtectedViewerController, argument as ProtectedEffect.SaveVisible, p1, 9).invokeSuspend(kotlin.Result.success(Unit));
            10 -> PhoneGalleryMediaLambda(receiver as ProtectedViewerController, argument as ProtectedEffect.ViewEnded, p1, 10).invokeSuspend(kotlin.Result.success(Unit));
            11 -> PhoneGalleryMediaLambda(receiver as AddGalleryViewModel, argument as Uri, p1, 11).invokeSuspend(kotlin.Result.success(Unit));
            else -> PhoneGalleryMediaLambda(receiver as Context, argument as KeyringPhoneKeys, p1, 12).invokeSuspend(kotlin.Result.success(Unit));
        }
    }

    /**
     * Returns either the body's final value or COROUTINE_SUSPENDED. When it is suspended, the
     * started call later resumes this instance, and the matching branch runs again with label
     * true.
     */
    public override fun invokeSuspend(`$result`: kotlin.Result<Any?>): Any? {
        when (this.classId.toInt()) {
            0 -> {
                when (this.label) {
                    false -> {
                        // On first entry the result is the Unit passed by invoke, and getOrThrow
                        // only confirms it is not a failure.
                        `$result`.getOrThrow();
                        val guard = receiver as GalleryClient;
                        val id = argument as String;
                        this.label = true;
                        // When the call suspends, its result later resumes this lambda.
                        return suspend { guard.publicMedia(id, false) }.startCoroutineUninterceptedOrReturn(this);
                    }
                    true -> {
                        // Resume path: the value from publicMedia becomes the lambda's result, and
                        // a failure is rethrown to the caller.
                        return `$result`.getOrThrow();
                    }
                }
            }
            1 -> {
                val impl = receiver as UseCaseCameraRequestControlImpl;
                // The map is owned by impl and is changed in place here. Every bundle in it feeds
                // the merge below.
                val infoBundleMap: LinkedHashMap<UseCaseCameraRequestControl.Type, InfoBundle> = impl.infoBundleMap;
                val keys = argument as List<CaptureRequest.Key<*>>;
                when (this.label) {
                    false -> {
                        `$result`.getOrThrow();
                        // Only the DEFAULT entry is edited. Bundles stored under other types keep
                        // their options.
                        val type = UseCaseCameraRequestControl.Type.DEFAULT;
                        if (isLogLevelEnabled(3, "CXCP")) {
                            Log.d("CXCP", "UseCaseCameraRequestControlImpl#removeParametersAsync: [" + type + "] keys = " + keys);
                        }
                        var bundle: InfoBundle? = infoBundleMap[type];
                        // A missing DEFAULT entry is first stored as an empty InfoBundle, so the
                        // copy below always has a source.
                        if (bundle == null) {
                            bundle = InfoBundle();
                            infoBundleMap[type] = bundle;
                        }
                        // The bundle's options are loaded into a new builder, and the keys are
                        // removed from that builder's config. Example: a bundle holding options
                        // for k1 and k3, with keys [k1, k2], leaves only k3. A key that is not
                        // present, such as k2, is simply skipped.
                        val builder: Preview.Builder = Preview.Builder(1);
                        builder.insertAllOptions(bundle.options.mMutableConfig);
                        val iterator: Iterator<CaptureRequest.Key<*>> = keys.iterator();
                        while (iterator.hasNext()) {
                            builder.mMutableConfig.removeOption(createCaptureRequestOption(iterator.next()));
                        }
                        // The DEFAULT slot gets a new bundle made from the trimmed builder. Tags
                        // go into a new LinkedHashMap and listeners into a new set, while the
                        // template is the same one.
                        infoBundleMap[type] = InfoBundle(builder, LinkedHashMap(bundle.tags), bundle.listeners.toMutableSet(), bundle.template);
                        // The merge runs over all types in the map, so other types' options still
                        // reach the camera after this removal.
                        val merged: InfoBundle = UseCaseCameraRequestControlImpl.merge(impl.infoBundleMap);
                        this.label = true;
                        // The camera is updated with the merged bundle, and the value of that
                        // update is returned as the lambda's result.
                        return suspend { impl.updateCameraStateAsync(merged, null) }.startCoroutineUninterceptedOrReturn(this);
                    }
                    true -> {
                        return `$result`.getOrThrow();
                    }
                }
            }
            2 -> {
                val provider = receiver as AndroidTextContextMenuToolbarProvider;
                val snapshotStateObserver: SnapshotStateObserver = provider.snapshotStateObserver;
                val view: View = provider.view;
                // Holds an error caught while waiting. Cleanup runs first, and the error is
                // rethrown only after that.
                var failure: Throwable? = null;
                when (this.label) {
                    false -> {
                        `$result`.getOrThrow();
                        val session = TextContextMenuSessionImpl();
                        val dataProvider = argument as TextContextMenuDataProvider;
                        // The callback reads menu data and content bounds through dataProvider
                        // each time it asks, not once at this point.
                        var callback = TextActionModeCallbackImpl(
                            session,
                            { dataProvider.data() },
                            { coordinates -> dataProvider.contentBounds(coordinates) },
                            view
                        );
                        // An injector can wrap or replace the callback. A null injector, or a null
                        // from it, keeps the default callback.
                        val callbackInjector = provider.callbackInjector;
                        if (callbackInjector != null) {
                            val injectedCallback = callbackInjector.invoke(callback);
                            if (injectedCallback != null) {
                                callback = injectedCallback;
                            }
                        }
                        // If this thread's looper is not the view handler's looper, the start is
                        // posted to the view instead of run here. When the view has no handler,
                        // the handler side is null, so any thread with a looper posts as well.
                        if (Looper.myLooper() != view.handler?.looper) {
                            // The runnable is stored on the provider and reused by later sessions.
                            // Because the same instance is posted each time, the removeCallbacks
                            // call in cleanup can cancel a start that is still pending.
                            var startActionModeRunnable = provider.startActionModeRunnable;
                            if (startActionModeRunnable == null) {
                                val actionModeCallback = callback;
                                startActionModeRunnable = Runnable {
                                    // Type 1 is ActionMode.TYPE_FLOATING. A null mode leaves
                                    // provider.actionMode unchanged.
                                    val mode = view.startActionMode(FloatingTextActionModeCallback(actionModeCallback), 1);
                                    if (mode != null) {
                                        provider.actionMode = mode;
                                    }
                                };
                                provider.startActionModeRunnable = startActionModeRunnable;
                            }
                            view.post(startActionModeRunnable);
                        } else {
                            // On the view's own thread the mode starts at once. If the view
                            // refuses it, the body returns Unit without waiting on the channel and
                            // without running cleanup.
                            val actionMode = view.startActionMode(FloatingTextActionModeCallback(callback), 1);
                            if (actionMode == null) {
                                return Unit;
                            }
                            provider.actionMode = actionMode;
                        }
                        try {
                            this.label = true;
                            // Suspends until the session sends a value on its channel. A receive
                            // on a closed channel throws, and that exception is kept in failure
                            // rather than escaping past the cleanup.
                            val received: Any? = suspend { session.channel.receive() }.startCoroutineUninterceptedOrReturn(this);
                            if (received === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED;
                            }
                        } catch (e: Throwable) {
                            failure = e;
                        }
                    }
                    true -> {
                        try {
                            // A resume that carries an error, such as cancellation while waiting,
                            // is caught the same way, so cleanup still runs.
                            `$result`.getOrThrow();
                        } catch (e: Throwable) {
                            failure = e;
                        }
                    }
                }
                // Cleanup runs on every path that reached the wait: it clears the observer,
                // finishes the mode, and cancels any pending start.
                snapshotStateObserver.clear();
                if (Looper.myLooper() != view.handler?.looper) {
                    // The finish runnable is also cached on the provider, so the same instance is
                    // reused across sessions.
                    var finishActionModeRunnable = provider.finishActionModeRunnable;
                    if (finishActionModeRunnable == null) {
                        finishActionModeRunnable = Runnable { provider.actionMode?.finish() };
                        provider.finishActionModeRunnable = finishActionModeRunnable;
                    }
                    view.post(finishActionModeRunnable);
                } else {
                    provider.actionMode?.finish();
                }
                // The pending start is removed after the finish, so a mode posted but not yet
                // shown cannot start once the session has ended.
                val startActionModeRunnable = provider.startActionModeRunnable;
                if (startActionModeRunnable != null) {
                    view.removeCallbacks(startActionModeRunnable);
                }
                // actionMode is cleared here even when the finish was only posted. The posted
                // runnable reads provider.actionMode when it runs, so it may find null by then.
                provider.actionMode = null;
                // The stored error is rethrown only after all cleanup, which works like a finally
                // block.
                if (failure != null) {
                    throw failure;
                }
                return Unit;
            }
            3 -> {
                val session = argument as SessionImpl;
                val provider = receiver as BasicTextContextMenuProvider;
                var failure: Throwable? = null;
                when (this.label) {
                    false -> {
                        `$result`.getOrThrow();
                        try {
                            // The provider exposes this session only while the wait is in
                            // progress. It is reset to null below on both normal and failing
                            // exits.
                            provider.session = session;
                            this.label = true;
                            val received: Any? = suspend { session.channel.receive() }.startCoroutineUninterceptedOrReturn(this);
                            if (received === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED;
                            }
                        } catch (e: Throwable) {
                            failure = e;
                        }
                    }
                    true -> {
                        try {
                            `$result`.getOrThrow();
                        } catch (e: Throwable) {
                            failure = e;
                        }
                    }
                }
                provider.session = null;
                if (failure != null) {
                    throw failure;
                }
                return Unit;
            }
            4 -> {
                when (this.label) {
                    false -> {
                        `$result`.getOrThrow();
                        val messenger = receiver as Messenger;
                        val cipher = argument as BackupCipher;
                        this.label = true;
                        // The value from uploadBackup is dropped. The lambda always yields Unit,
                        // whether the upload finishes at once or resumes later.
                        val upload: Any? = suspend { messenger.uploadBackup(cipher) }.startCoroutineUninterceptedOrReturn(this);
                        if (upload === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED;
                        } else {
                            return Unit;
                        }
                    }
                    true -> {
                        `$result`.getOrThrow();
                        return Unit;
                    }
                }
            }
            5 -> {
                when (this.label) {
                    false -> {
                        `$result`.getOrThrow();
                        val studio = receiver as PhoneAvatarStudio;
                        val id = argument as String;
                        // A PhoneOrdersPayLambda with id 5 is built from the same studio and id
                        // and handed to studio.net. Whatever net returns becomes this lambda's
                        // result.
                        val payLambda = PhoneOrdersPayLambda(studio, id, null, 5);
                        this.label = true;
                        return suspend { studio.net(payLambda) }.startCoroutineUninterceptedOrReturn(this);
                    }
                    true -> {
                        return `$result`.getOrThrow();
                    }
                }
            }
            6 -> {
                val market = receiver as PhoneMarket;
                when (this.label) {
                    false -> {
                        `$result`.getOrThrow();
                        // With no stored entry, the body returns null at once and the function is
                        // never called.
                        val s: PhoneMarket.Stored? = market.stored();
                        if (s == null) {
                            return null;
                        } else {
                            val function = argument as Function4<MarketClient, String, PhoneMarket.Stored, Continuation<Any?>, Any?>;
                            val client: MarketClient = market.client;
                            val id: String = s.id;
                            this.label = true;
                            // This instance is passed as the continuation, so the function's own
                            // return, including COROUTINE_SUSPENDED, is returned unchanged. A
                            // later resume lands in the true branch.
                            return function.invoke(client, id, s, this);
                        }
                    }
                    true -> {
                        return `$result`.getOrThrow();
                    }
                }
            }
            7 -> {
                when (this.label) {
                    false -> {
                        `$result`.getOrThrow();
                        val controller = receiver as ProtectedV2ViewerController;
                        val source = controller.source;
                        val contactId: String = controller.contactId;
                        val messageId: String = controller.messageId;
                        val reason = argument as ProtectedBreachReason;
                        this.label = true;
                        // The breach is reported with the controller's contact and message ids
                        // plus the given reason. Its value is dropped and Unit is returned.
                        val breach: Any? = suspend { source.protectedV2Breach(contactId, messageId, reason) }.startCoroutineUninterceptedOrReturn(this);
                        if (breach === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED;
                        } else {
                            return Unit;
                        }
                    }
                    true -> {
                        `$result`.getOrThrow();
                        return Unit;
                    }
                }
            }
            8 -> {
                when (this.label) {
                    false -> {
                        `$result`.getOrThrow();
                        val controller = receiver as ProtectedViewerController;
                        val chats = controller.chats;
                        val contactId: String = controller.contactId;
                        val messageId: String = controller.messageId;
                        // Only viewsUsed is taken from the effect and passed, with the
                        // controller's ids, to protectedViewCounted.
                        val viewsUsed: Int = (argument as ProtectedEffect.CountView).viewsUsed;
                        this.label = true;
                        val counted: Any? = suspend { chats.protectedViewCounted(contactId, messageId, viewsUsed) }.startCoroutineUninterceptedOrReturn(this);
                        if (counted === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED;
                        } else {
                            return Unit;
                        }
                    }
                    true -> {
                        `$result`.getOrThrow();
                        return Unit;
                    }
                }
            }
            9 -> {
                when (this.label) {
                    false -> {
                        `$result`.getOrThrow();
                        val controller = receiver as ProtectedViewerController;
                        val chats = controller.chats;
                        val contactId: String = controller.contactId;
                        val messageId: String = controller.messageId;
                        // visibleMs is passed as a Long, with the same ids, to protectedVisible.
                        // The lambda yields Unit.
                        val visibleMs: Long = (argument as ProtectedEffect.SaveVisible).visibleMs;
                        this.label = true;
                        val visible: Any? = suspend { chats.protectedVisible(contactId, messageId, visibleMs) }.startCoroutineUninterceptedOrReturn(this);
                        if (visible === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED;
                        } else {
                            return Unit;
                        }
                    }
                    true -> {
                        `$result`.getOrThrow();
                        return Unit;
                    }
                }
            }
            10 -> {
                when (this.label) {
                    false -> {
                        `$result`.getOrThrow();
                        val controller = receiver as ProtectedViewerController;
                        val chats = controller.chats;
                        val contactId: String = controller.contactId;
                        val messageId: String = controller.messageId;
                        val ended = argument as ProtectedEffect.ViewEnded;
                        // Both flags are read from the effect before the call, so the values
                        // passed are the ones the effect held at that moment.
                        val final_: Boolean = ended.final_;
                        val delete: Boolean = ended.delete;
                        this.label = true;
                        val viewEnded: Any? = suspend { chats.protectedViewEnded(contactId, messageId, final_, delete) }.startCoroutineUninterceptedOrReturn(this);
                        if (viewEnded === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED;
                        } else {
                            return Unit;
                        }
                    }
                    true -> {
                        `$result`.getOrThrow();
                        return Unit;
                    }
                }
            }
            11 -> {
                when (this.label) {
                    false -> {
                        `$result`.getOrThrow();
                        val model = receiver as AddGalleryViewModel;
                        val uri = argument as Uri;
                        // A new AddGalleryViewModelOnVideoLambda with id 1 runs on
                        // Dispatchers.Default through withContext. Its result is returned once
                        // this lambda resumes.
                        val onVideoLambda = AddGalleryViewModelOnVideoLambda(model, uri, null, 1);
                        this.label = true;
                        return suspend { withContext(Dispatchers.Default, onVideoLambda) }.startCoroutineUninterceptedOrReturn(this);
                    }
                    true -> {
                        return `$result`.getOrThrow();
                    }
                }
            }
            else -> {
                when (this.label) {
                    false -> {
                        `$result`.getOrThrow();
                        // The authenticator is obtained from SpiritModeRuntime with the given
                        // Context. It is then paired with the keystore field of the
                        // KeyringPhoneKeys argument.
                        val authenticator: AndroidXSpiritAuthenticator = SpiritModeRuntime.authenticator(receiver as Context);
                        val keystore: Result = (argument as KeyringPhoneKeys).keystore;
                        val runner = Result(authenticator, keystore, 9);
                        this.label = true;
                        // The runner runs for Purpose.SpiritMode, and its result, delivered
                        // immediately or on resume, is the lambda's result.
                        return suspend { runner.run(SpiritKeystore.Purpose.SpiritMode) }.startCoroutineUninterceptedOrReturn(this);
                    }
                    true -> {
                        return `$result`.getOrThrow();
                    }
                }
            }
        }
    }
}
