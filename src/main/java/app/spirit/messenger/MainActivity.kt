/*
 * Hosts the Compose UI and keeps the app session locked whenever the activity leaves the screen.
 * onStop locks at once, or, while `graceUntil` is in the future, posts `lockNow` on the main
 * handler for the time left. Going visible again in onStart, or through `AppVisibility`, removes
 * that pending lock. Before a system dialog such as the strong-biometric prompt or the
 * notification permission request, the code sets `graceUntil` so that dialog does not lock the
 * app. onCreate makes one `AppSession` per process, and the screen-off receiver is registered and
 * unregistered only when that session exists.
 */
package app.spirit.messenger

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.relay.storage.PinGuard
import app.spirit.messenger.calls.CallPhase
import app.spirit.messenger.calls.Calls
import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.AppVisibility
import app.spirit.messenger.data.BiometricPromptOutcome
import app.spirit.messenger.data.BiometricPrompter
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.NotificationControls
import app.spirit.messenger.data.OrderRules
import app.spirit.messenger.data.reconcileDelivery
import app.spirit.messenger.perf.PerfMarks
import app.spirit.messenger.ui.refreshWhenSecure
import app.spirit.messenger.spiritmode.SpiritConcealReason
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import com.google.firebase.messaging.Store
import java.lang.ref.WeakReference
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** Hosts the Compose UI. */
class MainActivity : FragmentActivity(), NotificationControls, BiometricPrompter {

  // While in the future, onStop defers the lock until then instead of locking at once.
  var graceUntil = 0L

  // The graph last reconciled once it opened, and when.
  var reconciledAt = 0L
  /**
   * Compared by reference, so an unchanged graph is not stamped again.
   */
  var reconciledFor: AppGraph? = null

  /**
   * Runs on the main looper, so `lockNow` fires on the UI thread, the same thread as the lifecycle
   * callbacks that remove it.
   */
  val handler = Handler(Looper.getMainLooper())
  /**
   * Does nothing when there is no session.
   */
  val lockNow = Runnable { session?.lock() }

  /**
   * `guard.file` must hold a Cipher, or the cast throws. Below API R the prompt is never shown and
   * the result is Failed.
   */
  suspend override fun authenticate(
    guard: PinGuard,
    title: String,
    subtitle: String,
  ): BiometricPromptOutcome {
    val cipher = guard.file as Cipher
    if (
      android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R
    ) {
      return BiometricPromptOutcome.Failed.INSTANCE
    }
    // The OS dialog backgrounds the app; keep the matching onStop from locking
    // while it is up.
    graceUntil = android.os.SystemClock.elapsedRealtime() + 30_000
    // The finally block clears the grace window after any outcome, so a later onStop locks at
    // once.
    return try {
      promptStrong(cipher, title, subtitle)
    } finally {
      graceUntil = 0
    }
  }

  /**
   * Suspends until exactly one of three things happens: the negative button (Cancelled), success
   * (Succeeded), or an error (Failed). A single non-matching scan does not end it.
   */
  suspend fun promptStrong(
    cipher: Cipher,
    title: String,
    subtitle: String,
  ): BiometricPromptOutcome =
    suspendCancellableCoroutine { cont ->
      val cancellation = CancellationSignal()
      // Stays 0 until the first success or error callback resumes the coroutine, so a later
      // callback cannot resume it a second time.
      val resumed = Ref.IntRef()
      val prompt =
        BiometricPrompt.Builder(this)
          .setTitle(title)
          .setSubtitle(subtitle)
          .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
          .setConfirmationRequired(false)
          .setNegativeButton("Use PIN", mainExecutor) { _, _ ->
            if (cont.isActive) {
              cont.resume(BiometricPromptOutcome.Cancelled.INSTANCE)
            }
          }
          .build()
      val callback =
        object : BiometricPrompt.AuthenticationCallback() {
          // Returns the Cipher from the crypto object the system unlocked, so the caller can use
          // it for the guarded key.
          override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            if (resumed.element == 0) {
              resumed.element = 1
              // The cipher the system unlocked is the one the caller's guard holds.
              cont.resume(BiometricPromptOutcome.Succeeded.INSTANCE)
            }
          }

          override fun onAuthenticationError(errorCode: Int, errorString: CharSequence?) {
            if (resumed.element == 0) {
              resumed.element = 1
              cont.resume(BiometricPromptOutcome.Failed.INSTANCE)
            }
          }

          override fun onAuthenticationFailed() {
            // A single non-matching scan; the system dialog stays up for retry.
          }
        }
      // Cancelling the suspended caller also dismisses the system prompt.
      cont.invokeOnCancellation { cancellation.cancel() }
      // Callbacks go to mainExecutor, so the resumed flag is only read and written on the main
      // thread.
      prompt.authenticate(BiometricPrompt.CryptoObject(cipher), cancellation, mainExecutor, callback)
    }

  // Bumped on every user interaction; a minute past it, the session locks.
  @Volatile
  var lastInteraction = android.os.SystemClock.elapsedRealtime()

  // Reactive device-secure flag for Compose; refreshed on resume.
  val deviceSecure = mutableStateOf(false)

  // The app session, or null when the build has no config.
  var session: AppSession? = null

  /**
   * Registered as the activity is constructed, because result launchers must exist before it
   * starts. The answer itself is ignored, since the asked_permission flag already stops a second
   * request; it only ends the grace window, so a later onStop locks at once.
   */
  val askNotifications =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { graceUntil = 0L }

  // Locks the session when the screen turns off.
  val screenOff =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        session?.lock()
      }
    }

  // Whether the device has a secure lock screen (PIN, pattern or password).
  fun isDeviceSecure(): Boolean {
    // A missing KeyguardManager counts as not secure.
    val km = getSystemService(KeyguardManager::class.java)
    return km?.isDeviceSecure == true
  }

  /**
   * Records the event time of each finger lift before the normal dispatch.
   */
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    if (ev.actionMasked == MotionEvent.ACTION_UP) {
      PerfMarks.markTapUp(ev.eventTime)
    }
    return super.dispatchTouchEvent(ev)
  }

  /**
   * Returns early, in this order, for: API below 33, notifications turned off in prefs (the
   * default is on), an earlier request, or permission already granted with notifications enabled.
   * With no chats yet, nothing is recorded, so a later launch with chats asks then.
   */
  suspend override fun maybeAskForNotifications(messenger: Messenger) {
    if (Build.VERSION.SDK_INT < 33) return
    val store = Store(this, 1)
    val prefs = store.store
    if (!prefs.getBoolean("notifications", true)) return
    if (prefs.getBoolean("asked_permission", false)) return
    val notificationManager = getSystemService(NotificationManager::class.java)
    if (
      notificationManager != null &&
        (Build.VERSION.SDK_INT < 33 ||
          checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
        notificationManager.areNotificationsEnabled()
    ) {
      return
    }
    if (messenger.chats().isNotEmpty()) {
      // Marked before launching, so the request happens at most once.
      prefs.edit().putBoolean("asked_permission", true).apply()
      if (Build.VERSION.SDK_INT >= 33) {
        // The permission dialog backgrounds the app; keep onStop from locking.
        graceUntil = android.os.SystemClock.elapsedRealtime() + 30_000
        askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
      }
    }
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    // Keep screenshots and screen capture black at the window level.
    window.setFlags(
      WindowManager.LayoutParams.FLAG_SECURE,
      WindowManager.LayoutParams.FLAG_SECURE,
    )
    enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
      navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
    )
    super.onCreate(savedInstanceState)
    // A weak reference, so the runtime does not keep a destroyed activity alive.
    SpiritModeRuntime.host = WeakReference(this)
    noteWalletReturn(intent)

    // One process-wide session, created on first use.
    val config = OrderRules.fromBuild()
    // Double-checked creation: the quick read avoids the lock, and the second read inside
    // synchronized stops two callers from each building a session. With no build config there is
    // no session, no receiver and no notification request.
    val instance =
      if (config != null) {
        AppSession.instance
          ?: synchronized(AppSession) {
            AppSession.instance
              ?: AppSession(applicationContext, config).also { AppSession.instance = it }
          }
      } else {
        null
      }
    session = instance

    // Seed the reactive device-security flag for the first composition.
    deviceSecure.value = isDeviceSecure()
    setContent { SpiritApp(this@MainActivity, instance) }

    if (instance != null) {
      lifecycleScope.launch { refreshWhenSecure(instance) }
      // Tied to lifecycleScope, so collection stops on destroy. Each switch to visible removes any
      // deferred lock.
      lifecycleScope.launch {
        AppVisibility.state.collect { visible ->
          if (visible) handler.removeCallbacks(lockNow)
        }
      }
      // Auto-lock after a minute without use, unless an open Spirit session holds it off.
      lifecycleScope.launch {
        while (true) {
          delay(maxOf(1_000L, lastInteraction + 60_000L - android.os.SystemClock.elapsedRealtime()))
          // A call in progress is use: idle time counts from its end.
          if (Calls.coordinator?.view?.value?.let { it.phase != CallPhase.Ended } == true) lastInteraction = android.os.SystemClock.elapsedRealtime()
          if (android.os.SystemClock.elapsedRealtime() - lastInteraction >= 60_000L && !SpiritModeRuntime.sessions.idleLockPaused()) {
            lastInteraction = android.os.SystemClock.elapsedRealtime()
            instance.lock()
          }
        }
      }
      // Screen-off is a system broadcast, so it still arrives with a non-exported receiver.
      ContextCompat.registerReceiver(
        this,
        screenOff,
        IntentFilter(Intent.ACTION_SCREEN_OFF),
        ContextCompat.RECEIVER_NOT_EXPORTED,
      )
    }

    // Each account graph is reconciled once it opens: at launch, and on each state the session
    // publishes after it (an unlock, a sign-up, a restore).
    lifecycleScope.launch {
      instance?.state?.collect {
        val graph = AppGraph.current("relay.db")
        // A null graph leaves both fields unchanged.
        if (graph != null && graph !== reconciledFor) {
          reconciledFor = graph
          reconciledAt = android.os.SystemClock.elapsedRealtime()
          reconcileDelivery(graph.messenger)
        }
      }
    }
    if (instance != null) {
      lifecycleScope.launch { maybeAskForNotifications(instance.messenger()) }
    }
  }

  override fun onDestroy() {
    // Drop the runtime's reference to this activity if it is still the host.
    if (SpiritModeRuntime.host?.get() === this) {
      SpiritModeRuntime.host = null
    }
    handler.removeCallbacks(lockNow)
    if (session != null) {
      // Unregistering a receiver that was never registered throws, so the failure is caught.
      runCatching { unregisterReceiver(screenOff) }
    }
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent, so later reads of `intent` see the new one.
    setIntent(intent)
    noteWalletReturn(intent)
  }

  fun noteWalletReturn(intent: Intent?) {
    intent?.data?.let {
      if (
        it.scheme == "spirit" &&
          it.host == "wallet" &&
          it.path == "/return"
      ) {
        intent.data = null
        walletReturn.value = true
      }
    }
  }

  // Flips true on the wallet deep link (spirit://wallet/return).
  val walletReturn = MutableStateFlow(false)

  override fun onStart() {
    super.onStart()

    // Reschedule update work; must never throw into an app launch.
    runCatching {
      // Any failure is caught and dropped.
      app.spirit.messenger.update.Updater.schedule(applicationContext)
    }
    // The background check about every 15 minutes (kept once scheduled).
    runCatching { app.spirit.messenger.notify.Wakeups.schedule(applicationContext) }

    lifecycleScope.launch { deviceSecure.value = isDeviceSecure() }

    // Coming back before a deferred lock fires cancels it. Resetting `lastInteraction` makes idle
    // time count from the return.
    handler.removeCallbacks(lockNow)
    lastInteraction = android.os.SystemClock.elapsedRealtime()
    AppVisibility.state.value = true
  }

  override fun onResume() {
    super.onResume()
    // Catches lock-screen changes the user made in Settings while away.
    deviceSecure.value = isDeviceSecure()
  }

  override fun onStop() {
    super.onStop()
    AppVisibility.state.value = false
    // Drop the open chat lock session as soon as the app leaves the screen.
    AppGraph.current("relay.db")?.chatLock?.let {
      it.innerCoordinator.clear()
    }
    // A configuration change such as rotation neither revokes nor locks.
    if (!isChangingConfigurations) {
      val sessions = SpiritModeRuntime.sessions
      // Synchronizes on the sessions object itself, since other threads may touch it.
      synchronized(sessions) {
        sessions.revokeIfOpen(SpiritConcealReason.Background)
      }
      // App-background auto-lock, deferred while a grace period is running.
      val remaining = graceUntil - android.os.SystemClock.elapsedRealtime()
      graceUntil = 0L
      if (remaining > 0L) {
        handler.postDelayed(lockNow, remaining)
        return
      }
      session?.lock()
    }
  }

  override fun onUserInteraction() {
    super.onUserInteraction()
    // Written from the UI thread, and @Volatile lets other threads read the newest value.
    lastInteraction = android.os.SystemClock.elapsedRealtime()
  }

}
