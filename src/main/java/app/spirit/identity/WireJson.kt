/*
 * Field readers over the maps Json.parse returns, and the JSON and base64url writers the clients
 * share. A value of the wrong type or a missing required field is a reply the client does not
 * understand and throws IdentityProtocolException. The readers come in both forms the callers use:
 * string(key, map) and map.string(key).
 */
@file:JvmName("WireJson")

package app.spirit.identity

import java.time.LocalDate
import java.util.Base64

/** The map as JSON text through Json.stringify, null values left out. */
fun Map<String, Any?>.toJsonString(): String = Json.stringify(this)

@Suppress("UNCHECKED_CAST")
fun Any?.asObject(): Map<String, Any?> =
    this as? Map<String, Any?> ?: throw IdentityProtocolException("expected a JSON object")

fun Map<String, Any?>.string(key: String): String =
    this[key] as? String ?: throw IdentityProtocolException("missing $key")

/** Json.parse reads integers as Long; anything else, a fraction included, is refused. */
@JvmName("long_")
fun Map<String, Any?>.long(key: String): Long =
    this[key] as? Long ?: throw IdentityProtocolException("missing $key")

fun Map<String, Any?>.bool(key: String): Boolean =
    this[key] as? Boolean ?: throw IdentityProtocolException("missing $key")

/** Null when the key is absent or null; a value of another type still throws. */
fun Map<String, Any?>.optString(key: String): String? = when (val value = this[key]) {
    null -> null
    is String -> value
    else -> throw IdentityProtocolException("bad $key")
}

@JvmName("toObject")
fun asObject(value: Any?): Map<String, Any?> = value.asObject()

fun string(key: String, obj: Map<String, Any?>): String = obj.string(key)

fun long(key: String, obj: Map<String, Any?>): Long = obj.long(key)

fun bool(key: String, obj: Map<String, Any?>): Boolean = obj.bool(key)

fun optString(key: String, obj: Map<String, Any?>): String? = obj.optString(key)

internal fun Map<String, Any?>.int(key: String): Int = long(key).toInt()

/** URL-safe base64 without padding. */
fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

fun base64UrlNoPad(bytes: ByteArray): String = b64url(bytes)

/** The wallet key period of a day: its ISO date, as the key list names periods. */
fun epochOf(day: LocalDate): String = day.toString()
