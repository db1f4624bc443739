/*
 * Encodes bytes as URL-safe Base64 with trailing padding stripped.
 */
@file:JvmName("AvatarHelpers")

package app.spirit.identity

import java.util.Base64

internal fun base64UrlEncode(bytes: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
