/*
 * The app's own updates: a signed UpdateManifest from the update service names the newest release
 * of a channel. schedule checks it in the background at most every 12 hours; a manifest for this
 * app and channel, in its validity window, not older than one seen before and newer than this app
 * becomes Available; DownloadWorker fetches the release file and checks its size and SHA-256
 * (Ready), and install hands it to Android's package installer, whose answer comes back through
 * InstallReceiver to installFinished. The service address, its Ed25519 key and the channel are
 * build settings (system properties spirit.updateUrl, spirit.updateKey and spirit.updateChannel,
 * like OrderRules.fromBuild); without them the state stays NotConfigured. The verified manifest
 * is kept in the "spirit_update" preferences.
 */
package app.spirit.messenger.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.relay.crypto.native_.Relay_cryptoKt.updateManifestVerify
import app.relay.network.ReadCapability
import app.spirit.identity.Json
import app.spirit.identity.UpdateManifest
import app.spirit.identity.`UpdateManifest$Verdict`
import app.spirit.identity.`UpdateManifest$Verdict$Refused`
import app.spirit.identity.`UpdateManifest$Verdict$UpToDate`
import app.spirit.identity.`UpdateManifest$Verdict$Update`
import android.os.Build
import java.time.Instant
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import kotlinx.atomicfu.AtomicFU
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Updater {
    /** Where the manifest comes from, the raw Ed25519 key it is signed with and the channel followed. */
    class Config(val url: String, val publicKey: ByteArray, val channel: String)

    sealed class State {
        object NotConfigured : State()
        object Idle : State()
        class UpToDate(val checkedAt: Long) : State()
        class Available(val versionName: String, val size: Long) : State()
        class Downloading(val received: Long, val versionName: String, val size: Long) : State()
        class Ready(val versionName: String, val size: Long) : State()
        object Installing : State()
        class Failed(val message: String) : State()
    }

    @JvmField
    val _state = MutableStateFlow<State>(if (config() == null) State.NotConfigured else State.Idle)
    val state: StateFlow<State> get() = _state

    private const val PREFS = "spirit_update"
    private const val CHECK_EVERY = 12 * 60 * 60 * 1000L

    @JvmStatic
    fun config(): Config? {
        val url = System.getProperty("spirit.updateUrl")?.takeIf { it.isNotBlank() } ?: return null
        val key = System.getProperty("spirit.updateKey")?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            ?.takeIf { it.size == 32 } ?: return null
        return Config(url, key, System.getProperty("spirit.updateChannel")?.takeIf { it.isNotBlank() } ?: "stable")
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, 0)

    /** The release the last check found, while it is still an update for this app. */
    @JvmStatic
    fun current(context: Context): UpdateManifest? {
        val text = prefs(context).getString("manifest", null) ?: return null
        return (verdict(context, parse(text), 0L) as? `UpdateManifest$Verdict$Update`)?.manifest
    }

    /**
     * Judges a verified manifest: it must name this app and channel, be well formed, be in its
     * validity window, run on this Android version and not go back behind [lastSequence]; then it
     * is an update when its version is newer than the installed one.
     */
    @JvmStatic
    fun verdict(context: Context, manifest: UpdateManifest, lastSequence: Long): `UpdateManifest$Verdict` {
        val now = Instant.now()
        return when {
            manifest.applicationId != context.packageName -> `UpdateManifest$Verdict$Refused`("another app")
            manifest.channel != config()?.channel -> `UpdateManifest$Verdict$Refused`("another channel")
            !UpdateManifest.HEX64.matches(manifest.sha256) || !UpdateManifest.HEX64.matches(manifest.signerSha256) ||
                !UpdateManifest.FILE.matches(manifest.file) || !UpdateManifest.FEATURES.containsAll(manifest.features) ->
                `UpdateManifest$Verdict$Refused`("malformed")
            now.isBefore(manifest.issued) || !now.isBefore(manifest.expires) -> `UpdateManifest$Verdict$Refused`("expired")
            manifest.sequence < lastSequence -> `UpdateManifest$Verdict$Refused`("rollback")
            manifest.minSdk > Build.VERSION.SDK_INT -> `UpdateManifest$Verdict$Refused`("needs a newer Android")
            manifest.versionCode > installedVersion(context) -> `UpdateManifest$Verdict$Update`(manifest)
            else -> `UpdateManifest$Verdict$UpToDate`(manifest)
        }
    }

    /** Queues a check unless one ran in the last 12 hours. */
    @JvmStatic
    fun schedule(context: Context) {
        if (config() == null) return
        if (System.currentTimeMillis() - prefs(context).getLong("checked_at", 0L) < CHECK_EVERY) return
        WorkManager.getInstance(context).enqueueUniqueWork(
            "spirit.update.check", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.Builder(CheckWorker::class.java).build(),
        )
    }

    /** Fetches the manifest, checks its signature and records what it offers. */
    @JvmStatic
    fun check(context: Context): State {
        val config = config() ?: return State.NotConfigured.also { _state.value = it }
        val response = ReadCapability(config.url, 7).request("GET", "/v1/manifest")
        val now = System.currentTimeMillis()
        if (response.status == 404) {
            prefs(context).edit().putLong("checked_at", now).remove("manifest").apply()
            return State.UpToDate(now).also { _state.value = it }
        }
        if (response.status !in 200..299) throw IOException("update service answered ${response.status}")
        val reply = AtomicFU.asObject(Json.parse(response.body))
        val text = AtomicFU.string("manifest", reply)
        updateManifestVerify(Base64.getDecoder().decode(AtomicFU.string("signature", reply)), config.publicKey, text.toByteArray())
        val manifest = parse(text)
        val prefs = prefs(context)
        val state = when (val verdict = verdict(context, manifest, prefs.getLong("sequence", 0L))) {
            is `UpdateManifest$Verdict$Refused` -> {
                prefs.edit().putLong("checked_at", now).apply()
                State.Failed("The update offered was refused (${verdict.reason}).")
            }
            is `UpdateManifest$Verdict$Update` -> {
                prefs.edit().putLong("checked_at", now).putLong("sequence", manifest.sequence).putString("manifest", text).apply()
                if (readyFile(context, manifest) != null) State.Ready(manifest.versionName, manifest.size)
                else State.Available(manifest.versionName, manifest.size)
            }
            else -> {
                prefs.edit().putLong("checked_at", now).putLong("sequence", manifest.sequence).remove("manifest").apply()
                State.UpToDate(now)
            }
        }
        _state.value = state
        return state
    }

    /** Hands the downloaded release to the package installer; InstallReceiver hears the outcome. */
    @JvmStatic
    fun install(context: Context) {
        val manifest = current(context) ?: throw IllegalStateException("no update")
        val file = readyFile(context, manifest) ?: throw IllegalStateException("update not downloaded")
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("spirit.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val intent = Intent(context, InstallReceiver::class.java).setPackage(context.packageName)
            val pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            _state.value = State.Installing
            session.commit(pending.intentSender)
        }
    }

    /** The installer's answer: done, or back to Ready with a failure to show. */
    @JvmStatic
    @JvmName("installFinished\$app")
    fun installFinished(context: Context, success: Boolean) {
        if (success) {
            file(context).delete()
            _state.value = State.UpToDate(System.currentTimeMillis())
        } else {
            _state.value = State.Failed("The update wasn't installed. You can try again from Profile.")
        }
    }

    private fun installedVersion(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    private fun parse(text: String): UpdateManifest {
        val m = AtomicFU.asObject(Json.parse(text))
        return UpdateManifest(
            AtomicFU.string("channel", m), AtomicFU.string("applicationId", m), AtomicFU.long_("sequence", m),
            Instant.parse(AtomicFU.string("issued", m)), Instant.parse(AtomicFU.string("expires", m)),
            AtomicFU.long_("versionCode", m), AtomicFU.string("versionName", m), AtomicFU.long_("minSdk", m).toInt(),
            AtomicFU.long_("size", m), AtomicFU.string("sha256", m), AtomicFU.string("signerSha256", m),
            AtomicFU.string("file", m), AtomicFU.optString("notes", m) ?: "", AtomicFU.long_("minVersionCode", m),
            (m["features"] as? List<*>).orEmpty().filterIsInstance<String>().toSet(),
        )
    }

    private fun file(context: Context) = File(context.noBackupFilesDir, "update.apk")

    /** The downloaded file when it is this release's, whole and unaltered. */
    private fun readyFile(context: Context, manifest: UpdateManifest): File? =
        file(context).takeIf { it.length() == manifest.size && sha256(it) == manifest.sha256 }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** The background check schedule queues. */
    class CheckWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): ListenableWorker.Result = try {
            check(applicationContext)
            ListenableWorker.Result.success()
        } catch (e: IOException) {
            ListenableWorker.Result.retry()
        } catch (e: Exception) {
            ListenableWorker.Result.failure()
        }
    }

    /** Downloads the available release, reporting progress, and checks its size and hash. */
    class DownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): ListenableWorker.Result {
            val context = applicationContext
            val manifest = current(context) ?: return ListenableWorker.Result.failure()
            if (readyFile(context, manifest) != null) {
                _state.value = State.Ready(manifest.versionName, manifest.size)
                return ListenableWorker.Result.success()
            }
            // The release file lives beside the manifest; the address passed the HTTPS check in check.
            val url = URL(ReadCapability(config()?.url ?: return ListenableWorker.Result.failure(), 7).token + "/v1/files/" + manifest.file)
            val target = file(context)
            return try {
                val connection = url.openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 15_000
                    connection.readTimeout = 30_000
                    if (connection.responseCode !in 200..299) throw IOException("download answered ${connection.responseCode}")
                    var received = 0L
                    connection.inputStream.use { input ->
                        target.outputStream().use { out ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                received += n
                                if (received > manifest.size) throw IOException("update larger than announced")
                                out.write(buffer, 0, n)
                                _state.value = State.Downloading(received, manifest.versionName, manifest.size)
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                if (readyFile(context, manifest) == null) {
                    target.delete()
                    _state.value = State.Failed("The update download was damaged. Please try again.")
                    ListenableWorker.Result.failure()
                } else {
                    _state.value = State.Ready(manifest.versionName, manifest.size)
                    ListenableWorker.Result.success()
                }
            } catch (e: IOException) {
                target.delete()
                _state.value = State.Available(manifest.versionName, manifest.size)
                ListenableWorker.Result.retry()
            }
        }
    }
}
