/*
 * The start: does the Android host's part and no more. It starts the local services and points
 * the build settings at them, loads the native crypto library, boots the manifest's launcher
 * activity under Robolectric, prints the screen's texts, and lets a person act on the screen from
 * the terminal. It also does what the phone's system does around the app: its clock runs, it asks
 * the person for permissions, pickers, the browser, the fingerprint sensor, the camera and the
 * installer, lists notifications, runs the services the app starts, and leaves or relaunches the
 * app. Run by start.sh through JUnit, which gives Robolectric its sandbox.
 */
package start

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.biometrics.BiometricManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.Face
import android.net.Uri
import android.os.Looper
import android.database.MatrixCursor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.node.LayoutNode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URLConnection
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowTotalCaptureResult
import standin.androidkeystore.AndroidKeyStoreStandIn
import stubs.services.LocalServices

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AskingInstaller::class])
class Start {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<out Activity>
    private val activity get() = controller.get() as ComponentActivity
    private lateinit var services: LocalServices
    /** Wall time the main looper's clock was last moved to. */
    private var clock = System.currentTimeMillis()
    /** What the system waits on the person for: an activity started for a result, a permission request. */
    private var pendingResult: Intent? = null
    /** How many faces look at the front camera: the person at the phone, unless `faces` says otherwise. */
    private var faces = 1
    private var pendingPermissions: Intent? = null
    private val running = HashMap<String, ServiceController<out Service>>()
    private var seenNotifications = 0

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        services = LocalServices.start()
        println(services.describe())
        for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        app.relay.crypto.native_.Relay_cryptoKt.uniffiEnsureInitialized()
        // The host phone has a screen lock (until `screen lock off`), as the app asks of a phone before it holds an account,
        // and a back and a front camera.
        shadowOf(context.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceSecure(true)
        android.provider.Settings.Global.putInt(context.contentResolver, android.provider.Settings.Global.BOOT_COUNT, 1)
        cameras()
        // No fingerprint sensor until `biometric on`.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        Robolectric.buildContentProvider(PickedFiles::class.java).create("start.files")
        // Permissions granted at install (all the app asks for but the camera, the microphone and
        // notifications, which it asks the person for), and Google's push service on the phone.
        val dangerous = setOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(context).grantPermissions(*context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty().filter { it !in dangerous }.toTypedArray())
        System.setProperty("spirit.fcm", "true")

        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component!!.className
        val activityClass = try {
            Class.forName(launcher).asSubclass(Activity::class.java)
        } catch (missing: ClassNotFoundException) {
            println("The launcher activity $launcher is not in the build yet (see not-built.txt).")
            services.stop()
            return
        }
        controller = Robolectric.buildActivity(activityClass).setup()
        settle()
        println(HELP)
        show()
        val lines = LinkedBlockingQueue<String>()
        Thread {
            val input = System.`in`.bufferedReader()
            while (true) lines.put(input.readLine() ?: break)
            lines.put("quit")
        }.apply { isDaemon = true }.start()
        while (true) {
            print("> ")
            System.out.flush()
            val line = waitForInput(lines).trim()
            try {
                // A touch or a key on the screen is the person's interaction with the app.
                if (line.split(" ")[0] in setOf("tap", "type", "flip", "hold", "enter", "back")) activity.onUserInteraction()
                when {
                    line == "quit" -> break
                    line == "back" -> @Suppress("DEPRECATION") activity.onBackPressed()
                    line.startsWith("tap ") -> host().click(line.removePrefix("tap "))
                    line.startsWith("type ") && "=" in line -> line.removePrefix("type ").split("=", limit = 2)
                        .let { (field, value) -> host().typeText(field.trim(), value.trim()) }
                    line.startsWith("flip ") -> host().flip(line.removePrefix("flip "))
                    line.startsWith("hold ") -> host().longClick(line.removePrefix("hold "))
                    line.startsWith("enter ") -> host().imeAction(line.removePrefix("enter "))
                    line == "allow" || line == "deny" -> answerPermissions(line == "allow")
                    line.startsWith("pick ") -> answerResult(File(line.removePrefix("pick ").trim()))
                    line == "cancel" -> answerResult(null)
                    line.startsWith("link ") -> open(Intent(Intent.ACTION_VIEW, Uri.parse(line.removePrefix("link ").trim())))
                    line.startsWith("frame ") -> frame(File(line.removePrefix("frame ").trim()))
                    line.startsWith("biometric ") -> biometric(line.removePrefix("biometric ").trim())
                    line == "notifications" -> listNotifications()
                    line.startsWith("notification ") -> fireNotification(line.removePrefix("notification ").trim())
                    line == "leave" -> controller.pause().stop()
                    line == "return" -> controller.restart().resume()
                    line == "screen off" -> context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
                    line.startsWith("screen lock ") -> screenLock(line.removePrefix("screen lock ").trim() == "on")
                    line == "old install" -> oldInstall()
                    line == "relaunch" -> relaunch(activityClass)
                    line.startsWith("install ") -> install(line.removePrefix("install ").trim() == "ok")
                    line == "release" -> release()
                    line.startsWith("faces ") -> faces = line.removePrefix("faces ").trim().toInt()
                    line.startsWith("later ") -> later(line.removePrefix("later ").trim().removeSuffix("h").toLong())
                    line.isNotEmpty() && line != "texts" -> { println(HELP); continue }
                }
            } catch (e: Exception) {
                println("! ${e.message}")
            } catch (e: AssertionError) {
                println("! ${e.message}")
            }
            settle()
            show()
        }
        services.stop()
    }

    private fun host() = activity.composeHost ?: error("nothing is on the screen")

    /** Moves the main looper's clock on with the wall clock, so delays and timers run as on a phone. */
    private fun advance() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - clock).coerceAtLeast(0)))
        clock = now
        capture()
        activity.composeHost?.idle()
        system()
    }

    /** Lets the main looper and the work it waits for run until the screen stops changing. */
    private fun settle() {
        var last: List<String>? = null
        var still = 0
        repeat(100) {
            advance()
            val now = activity.composeHost?.let { screen(it.root) }
            if (now == last) still++ else still = 0
            if (still >= 5) return
            last = now
            Thread.sleep(20)
        }
    }

    /** While the person has not typed, time goes on: a screen that changes meanwhile is shown again. */
    private fun waitForInput(lines: LinkedBlockingQueue<String>): String {
        var shown = activity.composeHost?.let { screen(it.root) }
        while (true) {
            lines.poll(200, TimeUnit.MILLISECONDS)?.let { return it }
            advance()
            val now = activity.composeHost?.let { screen(it.root) }
            if (now != shown) { println(); show(); print("> "); System.out.flush(); shown = now }
        }
    }

    private fun show() {
        println("---- screen ----")
        activity.composeHost?.let { h -> screen(h.root).forEach { println("  $it") } }
        println("----------------")
    }

    /** The screen's texts in order, each switch as [on] or [off] with its label, pictures by their descriptions, and where a window or overlay starts. */
    private fun screen(node: LayoutNode, out: MutableList<String> = ArrayList()): List<String> {
        if (node.extras["window"] == true || node.covers()) out += "~~ over the screen ~~"
        val toggled = node.toggled()
        toggled?.let { on -> out += "[${if (on) "on" else "off"}] ${label(node) ?: ""}".trimEnd() }
        // An icon button shows no text: its description is what `tap` takes. A picture shows as (its description).
        node.description()?.takeIf { toggled == null && node.texts.isEmpty() && !node.hasField() }?.let { out += if (node.clickable()) "<$it>" else "($it)" }
        out += node.texts
        for (child in node.children) screen(child, out)
        return out
    }

    private fun LayoutNode.covers() = modifier.elements.any { it is androidx.compose.ui.NamedElement && it.name == "fillMaxSize" } &&
        modifier.elements.any { it is androidx.compose.foundation.ClickableElement } && clickLabel() in androidx.compose.runtime.ComposeHost.SCRIMS

    private fun LayoutNode.toggled(): Boolean? = if (kind == "Switch") extras["checked"] as Boolean?
        else (semantics().values["toggleableState"] as androidx.compose.ui.state.ToggleableState?)?.let { it == androidx.compose.ui.state.ToggleableState.On }

    /** A switch's own description, or the first text or icon description beside it. */
    private fun label(node: LayoutNode): String? = node.description() ?: node.parent?.children.orEmpty().filter { it !== node }
        .firstNotNullOfOrNull { sibling -> sibling.allTexts().firstOrNull() ?: sibling.find { it.description() != null }?.description() }

    /** The phone's part: services the app starts, activities it opens, what it asks the person. */
    private fun system() {
        val shadow = shadowOf(context)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = running[name]?.withIntent(intent)
                ?: Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().also { running[name] = it }
            controller.startCommand(0, 1)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            running.remove(intent.component?.className)?.destroy()
        }
        running.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        // The app's own activity (a notification's tap) is opened below, not answered as a picker.
        shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 && it.intent.component?.packageName != context.packageName }?.let {
            if (it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                pendingPermissions = it.intent
                return@let println("[permission] the app asks for ${it.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.joinToString()}: answer `allow` or `deny`")
            }
            pendingResult = it.intent
            if (it.intent.action == android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) return@let settingAsked()
            val output = it.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
            println("[system] the app opens ${it.intent.action} ${it.intent.type ?: ""}${if (output != null) " (writes $output)" else ""}: answer `pick <file>` or `cancel`")
        }
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            when {
                intent === pendingResult || intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> {}
                intent.component?.packageName == context.packageName -> open(intent)
                intent.data?.scheme?.startsWith("http") == true -> println("[browser] opens ${intent.data} (the local checkout takes a payment as " +
                    "`curl -X POST ${services.wallet.url}/checkout/${intent.data?.lastPathSegment}`); come back with `link spirit://…`")
                intent.action == android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> settingAsked()
                else -> println("[system] opens ${intent.action} ${intent.data ?: ""}")
            }
        }
        // Google's push service on the phone: a wake the wakeup service sent reaches the app's messaging service.
        while (pushed < services.wakeup.pushes.size) {
            pushed++
            val handler = context.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0)
                .firstOrNull()?.serviceInfo?.name ?: continue
            val service = Robolectric.buildService(Class.forName(handler).asSubclass(Service::class.java)).create().get()
            Thread { (service as com.google.firebase.messaging.FirebaseMessagingService).onMessageReceived(com.google.firebase.messaging.RemoteMessage()) }.start()
        }
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()
        if (prompt != null && prompt !== promptShown) {
            println("[biometric] the fingerprint prompt is up: `biometric ok`, `biometric fail` or `biometric cancel`")
        }
        promptShown = prompt
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications.size
        if (notifications > seenNotifications) println("[notification] ${notifications - seenNotifications} new: `notifications` lists them")
        seenNotifications = notifications
        for (session in context.packageManager.packageInstaller.allSessions) if (session.sessionId !in offered) {
            offered += session.sessionId
            println("[installer] asks to install ${session.appPackageName ?: "the update"}: `install ok` or `install refuse`")
        }
    }

    private var promptShown: Any? = null
    private var pushed = 0
    private val offered = HashSet<Int>()

    private var installSetting = false

    private fun settingAsked() {
        installSetting = true
        println("[settings] \"Install unknown apps\" for this app: `allow` or `deny`")
    }

    private fun answerPermissions(allow: Boolean) {
        if (pendingPermissions == null && installSetting) {
            installSetting = false
            shadowOf(context.packageManager).setCanRequestPackageInstalls(allow)
            pendingResult?.takeIf { it.action == android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }?.let {
                pendingResult = null
                shadowOf(activity).receiveResult(it, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
            return
        }
        val request = pendingPermissions ?: error("no permission is asked for")
        val permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
        if (allow) shadowOf(context).grantPermissions(*permissions) else shadowOf(context).denyPermissions(*permissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The system's answer comes back as the permission request's activity result, which ends the request.
        pendingPermissions = null
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result }))
    }

    /** Answers the activity started for a result with [file] (read, or written for a document or a camera app) or cancels it. */
    private fun answerResult(file: File?) {
        val intent = pendingResult ?: error("no picker, document or camera is open")
        pendingResult = null
        if (file == null) return shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        val output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        val uri = output ?: Uri.parse("content://start.files/${file.absoluteFile.parentFile.name}/${Uri.encode(file.name)}")
        if (output == null) {
            val resolver = shadowOf(context.contentResolver)
            PickedFiles.files[uri] = file
            resolver.registerInputStreamSupplier(uri) { FileInputStream(file) }
            resolver.registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        }
        // A camera app writes its picture or video into the Uri it was handed, through the app's
        // provider; the media framework then reads the file behind it.
        val written = output?.let { out ->
            context.contentResolver.openOutputStream(out)!!.use { o -> file.inputStream().use { it.copyTo(o) } }
            context.contentResolver.openFileDescriptor(out, "r")!!.use { File("/proc/self/fd/${it.fd}").canonicalFile }
        }
        if (file.name.endsWith(".mp4", ignoreCase = true)) video(written?.let { Uri.fromFile(it) } ?: uri, file.readBytes())
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The phone's media framework reads an MP4's length and picture size (its mvhd and tkhd boxes) and its samples. */
    private fun video(uri: Uri, bytes: ByteArray) {
        val text = String(bytes, Charsets.ISO_8859_1)
        val data = java.nio.ByteBuffer.wrap(bytes)
        val mvhd = text.indexOf("mvhd").takeIf { it >= 0 }?.plus(4) ?: return
        val long = bytes[mvhd].toInt() == 1
        val scale = data.getInt(mvhd + if (long) 20 else 12)
        val length = if (long) data.getLong(mvhd + 24) else data.getInt(mvhd + 16).toLong() and 0xffffffffL
        // The first track with a picture: a tkhd box ends with its width and height (16.16 fixed point).
        val size = generateSequence(text.indexOf("tkhd")) { text.indexOf("tkhd", it + 4).takeIf { i -> i >= 0 } }.takeWhile { it >= 0 }
            .map { at -> (at - 4).let { box -> (data.getInt(box + data.getInt(box) - 8) ushr 16) to (data.getInt(box + data.getInt(box) - 4) ushr 16) } }
            .firstOrNull { it.first > 0 } ?: return
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource(context, uri),
            android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, (length * 1000 / scale).toString())
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(context, uri, null),
            android.media.MediaFormat.createVideoFormat("video/avc", size.first, size.second), bytes)
    }

    /** `on` gives the phone an enrolled fingerprint; ok, fail and cancel answer the prompt that is up. */
    private fun biometric(answer: String) {
        when (answer) {
            "on" -> {
                Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
                shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
            }
            "ok" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            "fail" -> ShadowBiometricPrompt.failCurrentSessionOnce()
            "cancel" -> ShadowBiometricPrompt.cancelCurrentSession()
            else -> println(HELP)
        }
    }

    /** The phone's back and front cameras, as the platform lists them. */
    private fun cameras() {
        val manager = context.getSystemService(CameraManager::class.java)
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE,
                if (facing == CameraCharacteristics.LENS_FACING_BACK) android.util.Size(1280, 720) else android.util.Size(640, 480))
            // The cameras can count the faces they see (simple face statistics).
            shadowOf(characteristics).set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES,
                intArrayOf(CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF, CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE))
            shadowOf(characteristics).set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 5)
            shadowOf(manager).addCamera(id, characteristics)
        }
        for (feature in listOf(PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA_FRONT))
            shadowOf(context.packageManager).setSystemFeature(feature, true)
    }

    /** A capture of the running camera completes, with the faces it sees in its statistics. */
    private fun capture() {
        val result = ShadowTotalCaptureResult.newTotalCaptureResult()
        val seen = Array(faces) { Face.Builder().setBounds(Rect(100 * it, 0, 100 * it + 90, 120)).setScore(100).build() }
        Shadow.extract<ShadowCaptureResult>(result).set(CaptureResult.STATISTICS_FACES, seen)
        ProcessCameraProvider.getInstance(context).get().completeCapture(
            Shadow.newInstanceOf("android.hardware.camera2.impl.CameraCaptureSessionImpl") as CameraCaptureSession,
            Shadow.newInstanceOf(CaptureRequest::class.java), result)
    }

    /** The camera sees the picture in [file]: its running analysis gets it as a frame (a QR code to scan, a face). */
    private fun frame(file: File) {
        val picture = javax.imageio.ImageIO.read(file) ?: error("$file is not a picture")
        val luminance = ByteArray(picture.width * picture.height) { i ->
            val rgb = picture.getRGB(i % picture.width, i / picture.width)
            ((((rgb shr 16) and 255) * 299 + ((rgb shr 8) and 255) * 587 + (rgb and 255) * 114) / 1000).toByte()
        }
        check(androidx.camera.lifecycle.ProcessCameraProvider.deliverFrame(picture.width, picture.height, luminance)) { "no camera is running" }
    }

    private fun listNotifications() {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.activeNotifications.forEachIndexed { i, posted ->
            val n = posted.notification
            val extras = n.extras
            println("  ${i + 1}. [${n.channelId}] ${extras.getCharSequence("android.title") ?: ""} — ${extras.getCharSequence("android.text") ?: ""}" +
                (n.actions?.joinToString(prefix = " (actions: ", postfix = ")") { it.title } ?: ""))
        }
        if (manager.activeNotifications.isEmpty()) println("  no notifications")
    }

    /** `N` opens notification N (its content intent); `N <action>` fires that action. */
    private fun fireNotification(what: String) {
        val (index, action) = what.split(" ", limit = 2).let { it[0].toInt() to it.getOrNull(1) }
        val n = context.getSystemService(NotificationManager::class.java)!!.activeNotifications[index - 1].notification
        val pending = if (action == null) n.contentIntent ?: error("it opens nothing")
            else n.actions?.firstOrNull { it.title.toString() == action }?.actionIntent ?: error("no action \"$action\"")
        pending.send()
    }

    /** The phone opens the app for [intent]: a stopped activity comes back to the front, gets the intent and resumes. */
    private fun open(intent: Intent) {
        when (activity.lifecycle.currentState) {
            androidx.lifecycle.Lifecycle.State.CREATED -> controller.restart()
            androidx.lifecycle.Lifecycle.State.RESUMED -> controller.pause()
            else -> {}
        }
        controller.newIntent(intent).resume()
    }

    /** The activity ended and started again, and the app's session as a new process finds it: locked. */
    private fun relaunch(activityClass: Class<out Activity>) {
        controller.pause().stop().destroy()
        app.spirit.messenger.data.AppSession.instance?.lock()
        app.spirit.messenger.data.AppSession.instance = null
        app.spirit.messenger.data.AppGraph.current("relay.db")?.lock()
        controller = Robolectric.buildActivity(activityClass).setup()
    }

    /** The installer's answer to the session the app committed: installed, or refused by the person. */
    private fun install(ok: Boolean) {
        val installer = context.packageManager.packageInstaller
        val (id, held) = installer.allSessions.map { it.sessionId to Shadow.extract<AskingInstaller>(installer.openSession(it.sessionId)) }
            .lastOrNull { it.second.statusReceiver != null } ?: error("nothing was handed to the installer")
        val receiver = held.statusReceiver!!
        held.statusReceiver = null
        // The installer reads the package file written to the session; installed, the phone holds that package's version.
        val staged = File.createTempFile("session-$id", ".apk").apply { deleteOnExit(); writeBytes(held.written.toByteArray()) }
        val release = context.packageManager.getPackageArchiveInfo(staged.path, 0)
        val status = when {
            !ok -> PackageInstaller.STATUS_FAILURE_ABORTED
            release == null -> PackageInstaller.STATUS_FAILURE_INVALID
            else -> PackageInstaller.STATUS_SUCCESS
        }
        if (ok && release != null) shadowOf(context.packageManager).getInternalMutablePackageInfo(release.packageName)
            ?.apply { longVersionCode = release.longVersionCode; versionName = release.versionName } ?: shadowOf(context.packageManager).installPackage(release)
        receiver.sendIntent(context, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
    }

    /**
     * The person sets or clears the phone's screen lock in its settings, the app off the screen meanwhile.
     * Clearing it loses the keystore's keys that need the screen lock, as a phone's keystore does.
     */
    private fun screenLock(on: Boolean) {
        val shown = activity.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)
        if (shown) controller.pause().stop()
        shadowOf(context.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceSecure(on)
        if (!on) AndroidKeyStoreStandIn.screenLockRemoved()
        println("[settings] the phone's screen lock is ${if (on) "on" else "off"}")
        if (shown) controller.restart().resume()
    }

    /** The account on this phone as the old version left it: its two keys in the old key file (under the keystore key), no PIN file. */
    private fun oldInstall() {
        val keys = app.spirit.messenger.data.AppGraph.current("relay.db")?.keys ?: error("open the account first")
        val manager = app.spirit.messenger.data.AppSession.instance!!.keyManager
        app.relay.storage.LocalKeyManager.writeKeyFile(manager.v1File, 1, app.relay.storage.LocalKeyManager.AAD_V1,
            (keys.lock as ByteArray) + (keys.awaiters as ByteArray), manager.keystoreKey())
        manager.v3File.delete()
        println("[phone] this phone now holds the account as the old version left it: `relaunch` opens it")
    }

    /** [hours] pass for the wallet: the operator's clock and the phone's wallet clock move on together. */
    private fun later(hours: Long) {
        shifted += hours * 3_600_000L
        val shift = shifted
        services.wallet.clock = { System.currentTimeMillis() + shift }
        app.spirit.messenger.data.AppGraph.current("relay.db")?.features?.wallet?.engine?.clock = { System.currentTimeMillis() + shift }
        println("[clock] the wallet's days run ${shift / 3_600_000L} hours ahead")
        // The phone's scheduled work sees the hours pass too (a periodic check runs once).
        androidx.work.WorkManager.getInstance(context).timePassed(hours * 3_600_000L)
        // In those hours the phone's background checks would have synced: one runs now, off the main thread.
        val graph = app.spirit.messenger.data.AppGraph.current("relay.db") ?: return
        Thread { kotlinx.coroutines.runBlocking { graph.messenger.sync { true } } }.start()
    }

    private var shifted = 0L

    /** The update service publishes this app's own package file, made with its version a step above the installed one. */
    private fun release() {
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        val file = File.createTempFile("spirit-${installed + 1}", ".apk").apply { deleteOnExit() }
        // The build's resource package (build/prepare.sh), its manifest stamped with the release's version as a release build's is.
        val made = ProcessBuilder("aapt", "package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
            "-A", "src/main/assets", "-I", "/usr/share/android-framework-res/framework-res.apk", "--version-code", "${installed + 1}",
            "--version-name", "${installed + 1}.0-staging", "-F", file.path).inheritIO().start().waitFor()
        check(made == 0) { "aapt could not make the release's package file" }
        services.update.publish(context.packageName, installed + 1, "${installed + 1}.0-staging", file.readBytes())
        println("[update] version ${installed + 1}.0-staging is published")
    }

    private companion object {
        const val HELP = "Commands: tap <text> | type <field text>=<value> | flip <switch's text> | hold <text> | enter <field text> | " +
            "back | texts | allow | deny | pick <file> | cancel | link <spirit://…> | biometric on|ok|fail|cancel | frame <picture> | faces <n> | " +
            "notifications | notification <n> [action] | leave | return | screen off | screen lock on|off | relaunch | old install | install ok|refuse | release | " +
            "later <hours> | quit"
    }
}

/** The phone's installer asks the person before it answers: a committed session waits for `install ok|refuse` (Robolectric's answers at once). */
@Implements(PackageInstaller.Session::class)
class AskingInstaller : ShadowPackageInstaller.ShadowSession() {
    var statusReceiver: android.content.IntentSender? = null
    /** The package file written to the session. */
    val written = java.io.ByteArrayOutputStream()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): java.io.OutputStream {
        val session = super.openWrite(name, offsetBytes, lengthBytes)
        return object : java.io.FilterOutputStream(written) {
            override fun write(b: ByteArray, off: Int, len: Int) = written.write(b, off, len)
            override fun close() = session.close()
        }
    }

    @Implementation
    override fun commit(statusReceiver: android.content.IntentSender) { this.statusReceiver = statusReceiver }
}

/** The provider behind the files the person picks: it answers their name, size and type, as a phone's document provider does. */
class PickedFiles : android.content.ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): android.database.Cursor? {
        val file = files[uri] ?: return null
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { when (it) { OpenableColumns.DISPLAY_NAME -> file.name; OpenableColumns.SIZE -> file.length(); else -> null } })
        }
    }
    override fun getType(uri: Uri): String? = files[uri]?.let { URLConnection.guessContentTypeFromName(it.name) ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.extension.lowercase()) }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val files = HashMap<Uri, File>()
    }
}
