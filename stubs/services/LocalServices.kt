// Local replacements of the app's services (stand in for the remote servers the app calls): starts
// every replacement in this process on 127.0.0.1, one Jetty connector per service on a port chosen
// at start, with the issuer keys made at start. The start and the tests call start() and stop().
package stubs.services

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.handler.ContextHandler
import org.eclipse.jetty.server.handler.ContextHandlerCollection
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler
import java.util.concurrent.Executors

class LocalServices private constructor() {
    private val puzzles = Puzzles()
    private val keys = Executors.newFixedThreadPool(4).let { pool ->
        val made = listOf("phone", "invite", "avatar", "gallery", "calls", "keylist").map { pool.submit<TicketKey> { TicketKey(it) } }
        pool.shutdown()
        made.map { it.get() }
    }
    /** Issuer of phone tickets (verify, purpose 1): `AppConfig.phoneTicketSpki`. */
    val phoneTicket = keys[0]
    /** Issuer of invite tickets (directory, purpose 2): `AppConfig.inviteTicketSpki`. */
    val inviteTicket = keys[1]
    /** Issuer of avatar enrolment tickets (directory, purpose 3): `AppConfig.avatarEnrollSpki`. */
    val avatarEnroll = keys[2]
    /** Issuer of gallery enrolment tickets (directory, purpose 5): `AppConfig.galleryEnrollSpki`. */
    val galleryEnroll = keys[3]
    /** Issuer of call tokens (directory call-tokens): `AppConfig.callTokenSpki`. */
    val callToken = keys[4]
    /** Signer of the wallet key list: `AppConfig.walletKeylistSpki`. */
    val walletKeylist = keys[5]

    val wakeup = Wakeup(puzzles)
    val relay = Relay(wakeup)
    val directory = Directory(puzzles, phoneTicket, inviteTicket, avatarEnroll, galleryEnroll, callToken)
    val verify = Verify(puzzles, phoneTicket)
    val backup = Backup(puzzles)
    val attachments = Attachments(puzzles)
    val wallet = Wallet(puzzles, walletKeylist)
    val payouts = Payouts(puzzles, wallet)
    val market = Market(puzzles, wallet)
    val avatar = Avatar(avatarEnroll)
    val gallery = Gallery(galleryEnroll)
    val calls = Calls(callToken)
    val update = Update()
    val services: List<Service> =
        listOf(relay, directory, verify, backup, attachments, wallet, payouts, market, avatar, gallery, calls, wakeup, update)

    private val server = Server()

    private fun launch(): LocalServices {
        val contexts = ContextHandlerCollection()
        for (service in services) {
            server.addConnector(ServerConnector(server).apply { host = "127.0.0.1"; port = 0; name = service.name })
            val context = ContextHandler("/")
            context.setVirtualHosts(listOf("@${service.name}"))
            context.handler = WebSocketUpgradeHandler.from(server, context) { service.sockets(it) }.apply { handler = service.handler() }
            contexts.addHandler(context)
        }
        server.handler = contexts
        server.start()
        for (connector in server.connectors) {
            val c = connector as ServerConnector
            services.first { it.name == c.name }.url = "http://127.0.0.1:${c.localPort}"
        }
        return this
    }

    fun stop() = server.stop()

    /**
     * The build settings that point the app at these services: AppConfig's field names, which
     * OrderRules.fromBuild reads as `spirit.<field>` system properties.
     */
    fun settings(): Map<String, String> = mapOf(
        "relayUrl" to relay.url, "identityUrl" to directory.url, "verifyUrl" to verify.url,
        "backupUrl" to backup.url, "attachmentsUrl" to attachments.url, "walletUrl" to wallet.url,
        "payoutsUrl" to payouts.url, "wakeupUrl" to wakeup.url, "marketUrl" to market.url,
        "avatarUrl" to avatar.url, "galleryUrl" to gallery.url, "callsUrl" to calls.url,
        "phoneTicketSpki" to phoneTicket.spkiBase64, "inviteTicketSpki" to inviteTicket.spkiBase64,
        "avatarEnrollSpki" to avatarEnroll.spkiBase64, "galleryEnrollSpki" to galleryEnroll.spkiBase64,
        "callTokenSpki" to callToken.spkiBase64, "walletKeylistSpki" to walletKeylist.spkiBase64,
        "marketRootKey" to market.rootKey, "marketAudience" to market.audience,
        "updateUrl" to update.url, "updateKey" to update.publicKey,
    )

    /** One line per service and key, for the start to print. */
    fun describe(): String = (services.map { "${it.name}: ${it.url}" } + listOf(
        "phoneTicketSpki: ${phoneTicket.spkiBase64}", "inviteTicketSpki: ${inviteTicket.spkiBase64}",
        "avatarEnrollSpki: ${avatarEnroll.spkiBase64}", "galleryEnrollSpki: ${galleryEnroll.spkiBase64}",
        "callTokenSpki: ${callToken.spkiBase64}", "walletKeylistSpki: ${walletKeylist.spkiBase64}",
        "marketRootKey: ${market.rootKey}", "marketAudience: ${market.audience}", "updateKey: ${update.publicKey}",
    )).joinToString("\n")

    companion object {
        @JvmStatic
        fun start(): LocalServices = LocalServices().launch()
    }
}
