/*
 * Builds the account destination inside a navigation host. Each time it runs, it gets a
 * ProfileViewModel scoped to the current ViewModelStoreOwner, collects that model's state and
 * deleted flows, and passes the account state plus a set of callbacks to AccountScreen. Every
 * callback is kept in the composer's remembered slots and rebuilt only when one of its inputs
 * changes, so recompositions hand AccountScreen the same instances. A launched effect reacts to
 * the deleted flag, a back handler is active only during delete confirmation, and an update status
 * line is derived from the updater's state when an updater configuration exists.
 */
package app.spirit.messenger.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.ViewModelKt
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.ViewModelKt__ViewModelKt
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.work.Data
import app.relay.crypto.PinLayer
import app.relay.crypto.`PreKeyBundle$$ExternalSyntheticOutline0`
import app.spirit.calls.WebRtcAudioLambda5
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.NotificationControls
import app.spirit.messenger.update.Updater.State as UpdateState
import app.spirit.ui.screens.conversation.AccountScreen
import app.spirit.ui.screens.conversation.ProfileUiState
import kotlinx.coroutines.CoroutineScope

/** Content of the account destination: profile, invites, account deletion and update status. */
class AccountScreenContent(
    val messenger: Messenger,
    val name: String,
    val session: AppSession,
    val notificationControls: NotificationControls,
    val onDeleteDecryptor: () -> Unit,
    val navController: NavHostController,
    val onOpenSettings: () -> Unit,
    val context: Context,
    val updateState: State<UpdateState>,
    val onSignOut: () -> Unit,
    val scope: CoroutineScope,
    val updateReady: MutableState<Boolean>,
) : Function4<AnimatedContentScopeImpl, NavBackStackEntry, GapComposer, Int, Unit> {
    /**
     * Composes the destination for one back stack entry. Remembered slots are read and written
     * strictly by position, so the order of the changed, rememberedValue and updateRememberedValue
     * calls below must stay the same on every pass; adding, removing or conditionally skipping one
     * would hand later blocks another block's stored value and break their casts.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        animatedContentScope: AnimatedContentScopeImpl,
        backStackEntry: NavBackStackEntry,
        composer: GapComposer,
        changed: Int,
    ) {
        // The constructor properties are copied into locals once, so the change checks and the
        // initializer built from them see the same four values.
        val messenger = messenger
        val name = name
        val session = session
        val notificationControls = notificationControls
        // The non-short-circuit or runs all four checks on every pass, and each check records its
        // argument in its own slot. Using || would skip later checks after the first true one and
        // shift the slot positions.
        val key1 =
            composer.changedInstance(messenger) or
                composer.changed(name) or
                composer.changedInstance(session) or
                composer.changedInstance(notificationControls)
        // On the first composition this returns Composer.Companion.Empty, which forces the
        // initializer to be created and stored.
        var value: Any? = composer.rememberedValue()
        if (key1 || value === Composer.Companion.Empty) {
            val value2 = ProfileViewModelFactory(messenger, name, session, notificationControls, 1)
            composer.updateRememberedValue(value2)
            value = value2
        }
        // The stored slot value is untyped, so it is cast back to the initializer function before
        // use.
        val initializer = value as Function1<*, *>
        // Fails immediately with an error if no ViewModelStoreOwner is provided, because there is
        // nowhere to scope the view model.
        val factory2 =
            LocalViewModelStoreOwner.getCurrent(composer)
                ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        // Resolves the ProfileViewModel from the owner found above, using the owner's creation
        // extras and the remembered initializer registered for ProfileViewModel.
        val profileViewModel: ProfileViewModel =
            ViewModelKt__ViewModelKt.viewModel(
                ProfileViewModel::class,
                factory2,
                null,
                `PreKeyBundle$$ExternalSyntheticOutline0`.m(
                    ProfileViewModel::class.java,
                    Data.Builder(2),
                    initializer,
                ),
                ViewModelKt.getViewModelCreationExtras(factory2),
                composer,
            ) as ProfileViewModel
        // Both flows are turned into State objects that this composition observes, so new values
        // trigger a recomposition.
        val profileState = Updater.collectAsState(profileViewModel.state, composer)
        val deleted = Updater.collectAsState(profileViewModel.deleted, composer)
        val context2 = composer.consume(LocalContext) as Context
        // The deleted flag is read once here to key the LaunchedEffect below.
        val deletedValue = deleted.value as Boolean
        // The effect body is rebuilt when the deleted State holder or the onDeleteDecryptor
        // callback changes. It captures the holder rather than the Boolean.
        val key2 = composer.changed(deleted) or composer.changed(onDeleteDecryptor)
        var value3 = composer.rememberedValue()
        if (key2 || value3 === Composer.Companion.Empty) {
            value3 = ChatRouteEffect(onDeleteDecryptor, deleted, null, 3)
            composer.updateRememberedValue(value3)
        }
        // Keyed on deletedValue, the effect is cancelled and restarted each time the flag flips,
        // for example from false to true.
        Updater.LaunchedEffect(composer, deletedValue, value3 as Function2<*, *, *>)
        // When confirmingDelete is true, the back handler below is enabled; otherwise back presses
        // are left to other handlers.
        val confirmingDelete =
            (profileState.value as ProfileUiState).confirmingDelete
        // Every callback bound to profileViewModel is keyed on the instance, so a different view
        // model from the owner rebuilds all of them and none stays tied to the old one.
        val key3 = composer.changedInstance(profileViewModel)
        var value5 = composer.rememberedValue()
        if (key3 || value5 === Composer.Companion.Empty) {
            val value6 = SpiritAppLambda84(profileViewModel, 1)
            composer.updateRememberedValue(value6)
            value5 = value6
        }
        val content1 = value5 as () -> Unit
        // The back callback comes from the remembered lambda built on profileViewModel, not from
        // navigation.
        BackHandler(confirmingDelete, content1)
        val account = profileState.value as ProfileUiState
        val key4 = composer.changedInstance(navController)
        var value7 = composer.rememberedValue()
        if (key4 || value7 === Composer.Companion.Empty) {
            val value8 = SpiritAppLambda103(navController, 21)
            composer.updateRememberedValue(value8)
            value7 = value8
        }
        val openChat = value7 as () -> Unit
        val key5 = composer.changedInstance(profileViewModel)
        var value9 = composer.rememberedValue()
        if (key5 || value9 === Composer.Companion.Empty) {
            // Binds onCreateInvite on this specific view model instance. The name and JVM
            // signature strings identify the target method.
            val adaptedFunctionReference =
                ProfileFunctionReference(
                    0,
                    profileViewModel,
                    ProfileViewModel::class.java,
                    "onCreateInvite",
                    "onCreateInvite()V",
                    0,
                    24,
                )
            composer.updateRememberedValue(adaptedFunctionReference)
            value9 = adaptedFunctionReference
        }
        val createInvite = value9 as () -> Unit
        // copyInvite is keyed on the profileState holder and on the LocalContext value. It uses
        // the composition-local context, not the constructor's context.
        val key6 = composer.changed(profileState) or composer.changedInstance(context2)
        var value10 = composer.rememberedValue()
        if (key6 || value10 === Composer.Companion.Empty) {
            val spiritAppLambda162 = SpiritAppLambda162(profileState, context2, 0)
            composer.updateRememberedValue(spiritAppLambda162)
            value10 = spiritAppLambda162
        }
        val copyInvite = value10 as () -> Unit
        // Same keys as copyInvite plus onOpenSettings, so a new settings callback from the caller
        // rebuilds this lambda.
        val key7 =
            composer.changed(profileState) or composer.changed(onOpenSettings) or composer.changedInstance(context2)
        var value11 = composer.rememberedValue()
        if (key7 || value11 === Composer.Companion.Empty) {
            val openNotificationSettings =
                SpiritAppLambda7(
                    profileState,
                    onOpenSettings,
                    context2,
                    1,
                )
            composer.updateRememberedValue(openNotificationSettings)
            value11 = openNotificationSettings
        }
        val openNotificationSettings = value11 as () -> Unit
        val key8 = composer.changedInstance(profileViewModel)
        var value12 = composer.rememberedValue()
        if (key8 || value12 === Composer.Companion.Empty) {
            val adaptedFunctionReference2 =
                ProfileFunctionReference(
                    0,
                    profileViewModel,
                    ProfileViewModel::class.java,
                    "onDeleteRequested",
                    "onDeleteRequested()V",
                    0,
                    25,
                )
            composer.updateRememberedValue(adaptedFunctionReference2)
            value12 = adaptedFunctionReference2
        }
        val deleteRequested = value12 as () -> Unit
        val key9 = composer.changedInstance(profileViewModel)
        var value13 = composer.rememberedValue()
        if (key9 || value13 === Composer.Companion.Empty) {
            // Unlike the zero-argument references, this one takes one String argument (see its
            // signature string) and is cast to (String) -> Unit.
            val adaptedFunctionReference3 =
                WelcomeFunctionReference(
                    1,
                    profileViewModel,
                    ProfileViewModel::class.java,
                    "onDeleteConfirmation",
                    "onDeleteConfirmation(Ljava/lang/String;)V",
                    0,
                    16,
                )
            composer.updateRememberedValue(adaptedFunctionReference3)
            value13 = adaptedFunctionReference3
        }
        // Passed to AccountScreen as the handler for the delete confirmation text.
        val deleteConfirmChanged = value13 as (String) -> Unit
        val key10 = composer.changedInstance(profileViewModel)
        var value14 = composer.rememberedValue()
        if (key10 || value14 === Composer.Companion.Empty) {
            val adaptedFunctionReference4 =
                ProfileFunctionReference(
                    0,
                    profileViewModel,
                    ProfileViewModel::class.java,
                    "onDeleteConfirmed",
                    "onDeleteConfirmed()V",
                    0,
                    26,
                )
            composer.updateRememberedValue(adaptedFunctionReference4)
            value14 = adaptedFunctionReference4
        }
        // The delete flow uses four separate callbacks: request, text change, confirm and dismiss.
        // The confirmingDelete flag read above comes from the same state.
        val deleteConfirmed = value14 as () -> Unit
        val key11 = composer.changedInstance(profileViewModel)
        var value15 = composer.rememberedValue()
        if (key11 || value15 === Composer.Companion.Empty) {
            val adaptedFunctionReference5 =
                ProfileFunctionReference(
                    0,
                    profileViewModel,
                    ProfileViewModel::class.java,
                    "onDeleteDismissed",
                    "onDeleteDismissed()V",
                    0,
                    22,
                )
            composer.updateRememberedValue(adaptedFunctionReference5)
            value15 = adaptedFunctionReference5
        }
        val deleteDismissed = value15 as () -> Unit
        val key12 = composer.changedInstance(navController)
        var value16 = composer.rememberedValue()
        if (key12 || value16 === Composer.Companion.Empty) {
            // Same lambda type as openChat but built with a different trailing argument and stored
            // in its own slot, so the two never share an instance.
            val value17 = SpiritAppLambda103(navController, 22)
            composer.updateRememberedValue(value17)
            value16 = value17
        }
        val showQrCode = value16 as () -> Unit
        val key13 = composer.changedInstance(profileViewModel)
        var value18 = composer.rememberedValue()
        if (key13 || value18 === Composer.Companion.Empty) {
            val adaptedFunctionReference6 =
                ProfileFunctionReference(
                    0,
                    profileViewModel,
                    ProfileViewModel::class.java,
                    "onCreateJoinInvite",
                    "onCreateJoinInvite()V",
                    0,
                    23,
                )
            composer.updateRememberedValue(adaptedFunctionReference6)
            value18 = adaptedFunctionReference6
        }
        val createJoinInvite = value18 as () -> Unit
        val key14 = composer.changed(profileState) or composer.changedInstance(context2)
        var value19 = composer.rememberedValue()
        if (key14 || value19 === Composer.Companion.Empty) {
            // Built from the same lambda type and keys as copyInvite but with a different trailing
            // argument, stored in a separate slot.
            val spiritAppLambda1622 = SpiritAppLambda162(profileState, context2, 1)
            composer.updateRememberedValue(spiritAppLambda1622)
            value19 = spiritAppLambda1622
        }
        val copyJoinInvite = value19 as () -> Unit
        val key15 =
            composer.changed(profileState) or composer.changed(onOpenSettings) or composer.changedInstance(context2)
        var value20 = composer.rememberedValue()
        if (key15 || value20 === Composer.Companion.Empty) {
            // Built from the same lambda type and keys as openNotificationSettings but with a
            // different trailing argument.
            val openChannelSettings =
                SpiritAppLambda7(
                    profileState,
                    onOpenSettings,
                    context2,
                    2,
                )
            composer.updateRememberedValue(openChannelSettings)
            value20 = openChannelSettings
        }
        val openChannelSettings = value20 as () -> Unit

        // Without an updater configuration there is no update status text.
        val isUpdaterConfigured: Boolean = app.spirit.messenger.update.Updater.config() != null
        // Maps each update state to one status line. For example, Available with versionName "2.1"
        // yields "Version 2.1 is available.", and Failed passes its own message through unchanged.
        val updateStatus: kotlin.String? = if (isUpdaterConfigured) {
            val updateStateValue = updateState.value
            when (updateStateValue) {
                UpdateState.NotConfigured -> "Updates aren't set up in this build."
                UpdateState.Idle -> "Checked automatically every 12 hours."
                is UpdateState.UpToDate -> "You have the latest version."
                is UpdateState.Available -> "Version ${updateStateValue.versionName} is available."
                is UpdateState.Downloading ->
                    "Downloading version ${updateStateValue.versionName}\u2026"
                is UpdateState.Ready ->
                    "Version ${updateStateValue.versionName} is ready to install."
                UpdateState.Installing -> "Waiting for Android's installer."
                is UpdateState.Failed -> updateStateValue.message
            }
        } else {
            null
        }
        // Read from the MutableState held by the caller, so writes to updateReady recompose this
        // destination.
        val installReady = updateReady.value as Boolean

        // Although declared as key17, this block runs before key16. Slot order follows call order,
        // not the names.
        val key17 =
            composer.changed(onOpenSettings) or composer.changed(updateReady) or composer.changedInstance(context)
        var value21 = composer.rememberedValue()
        if (key17 || value21 === Composer.Companion.Empty) {
            // The install prompt's answer: Allow closes it and opens the install-unknown-apps
            // setting for this app (ShareAndSettingsAction form 0), Not now only closes it.
            val installPermission = { allow: Boolean ->
                if (allow) ShareAndSettingsAction(onOpenSettings, updateReady as MutableState<Any?>, context)() else updateReady.value = false
            }
            composer.updateRememberedValue(installPermission)
            value21 = installPermission
        }

        // Rebuilt when the updateState holder, onSignOut, the coroutine scope or the constructor
        // context changes. All four are captured by the lambda.
        val key16 =
            composer.changed(updateState) or
                composer.changed(onSignOut) or
                composer.changedInstance(scope) or
                composer.changedInstance(context)
        var value22 = composer.rememberedValue()
        if (key16 || value22 === Composer.Companion.Empty) {
            val resetPin =
                WebRtcAudioLambda5(
                    onSignOut,
                    scope,
                    updateState,
                    context,
                    12,
                )
            composer.updateRememberedValue(resetPin)
            value22 = resetPin
        }
        // Arguments are positional and must follow AccountScreen's parameter order. The tenth slot
        // is passed as null, and the last two lambdas are the remembered values cast back to their
        // function types.
        AccountScreen(
            account,
            openChat,
            createInvite,
            copyInvite,
            openNotificationSettings,
            deleteRequested,
            deleteConfirmChanged,
            deleteConfirmed,
            deleteDismissed,
            null,
            showQrCode,
            createJoinInvite,
            copyJoinInvite,
            openChannelSettings,
            updateStatus,
            installReady,
            value21 as (Boolean) -> Unit,
            value22 as () -> Unit,
        )
    }
}
