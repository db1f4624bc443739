package app.spirit.messenger.data

import app.relay.network.ReadCapability
import app.relay.storage.ChatLockKeys
import app.relay.storage.LocalKeyManager
import app.relay.storage.PinGuard
import app.spirit.identity.VerifyClient
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import stubs.services.LocalServices

/** Phones as creating an account builds them, against local services whose settings the build reads. */
object Phones {
    fun services(): LocalServices = LocalServices.start().also { services ->
        for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
    }

    /** [name]'s keys and AppGraph, with [name] registered on a verify ticket for [number]. */
    fun phone(services: LocalServices, name: String, number: String): AppGraph = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val config = OrderRules.fromBuild()!!
        val keys = LocalKeyManager(context, name)
        val graph = AppGraph.open(context, config, keys, keys.create("246810".toCharArray()), PinGuard(context, name), "$name.db",
            ChatLockKeys(context, name), PinGuard(context, "chatlock$name"))
        val verify = VerifyClient(ReadCapability(config.verifyUrl!!, 7))
        val ticket = verify.redeem(verify.requestCode("sms", number), services.verify.codes.getValue(number),
            Base64.getDecoder().decode(config.phoneTicketSpki))
        assertEquals(RegisterResult.Created.INSTANCE, graph.messenger.register(name, {}, ticket, false))
        graph
    }
}
