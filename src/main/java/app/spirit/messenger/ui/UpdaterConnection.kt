/*
 * The download connection of an update's release file (PinChooserLambda6 opens it): the file lives
 * beside the manifest on the update service, whose address the holder carries as a ReadCapability,
 * the same way Updater's DownloadWorker reaches it.
 */
package app.spirit.messenger.ui

import app.relay.network.ReadCapability
import app.spirit.messenger.update.Updater
import com.google.zxing.Result
import java.net.HttpURLConnection
import java.net.URL

/** Opens (unconnected) the HTTP connection to release [file] on the service [service] holds. */
@Suppress("UnusedReceiverParameter")
fun Updater.connection(service: Result, file: String): HttpURLConnection =
    (URL((service.text as ReadCapability).token + "/v1/files/" + file).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
    }
