/*
 * Market members the camera/PIN-chooser group's hubs call on PhoneMarket: the demand report the
 * services search sends (the market counts what people look for).
 */
package app.spirit.messenger.data

import app.spirit.identity.IdentityProtocolException
import app.spirit.identity.Json

/** Tells the market that someone searched for [query], so it can count demand for it. */
suspend fun PhoneMarket.reportDemandSearch(query: String) {
    val body = Json.stringify(mapOf("query" to query.trim())).toByteArray(Charsets.UTF_8)
    val response = io { client.transport.request("POST", "/v1/demand", emptyMap(), body, "application/json") }
    if (response.status !in 200..299) throw IdentityProtocolException("market answered ${response.status}")
}
