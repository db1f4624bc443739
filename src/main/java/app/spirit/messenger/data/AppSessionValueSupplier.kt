/*
 * Computes one value for an AppSession, chosen by classId: the boot counter (0), a VerifyClient
 * when a verify URL is configured (1), or the Base64-decoded phone (2) or invite (any other id)
 * ticket SPKI bytes. Each call computes the value again; nothing is cached here.
 */
package app.spirit.messenger.data

import android.provider.Settings
import app.relay.network.ReadCapability
import app.spirit.identity.VerifyClient
import java.util.Base64

/**
 * Values computed on demand for [AppSession]; [classId] selects which one.
 */
internal class AppSessionValueSupplier(
    val `data`: app.spirit.messenger.data.AppSession,
    val classId: Byte,
) : Function0<Any?> {
  public override fun invoke(): Any? {
    return when (classId) {
      0.toByte() -> run {
        // Boot counter from the global settings, or null when it can't be read.
        val bootCount: Int? = try {
          // Any failure, a missing setting included, becomes null, so callers must handle an
          // unknown count.
          Settings.Global.getInt(`data`.appContext.getContentResolver(), "boot_count")
        }
        catch (e: Throwable) {
          null
        }
        bootCount
      }
      1.toByte() -> run {
        val verifyUrl = `data`.config.verifyUrl
        if (verifyUrl == null) null else VerifyClient(ReadCapability(verifyUrl, (0x07).toByte()))
      }
      2.toByte() -> run {
        val phoneTicketSpki = `data`.config.phoneTicketSpki
        // Malformed Base64 makes decode throw IllegalArgumentException, which is not caught here.
        if (phoneTicketSpki == null) null else Base64.getDecoder().decode(phoneTicketSpki)
      }
      else -> run {
        val inviteTicketSpki = `data`.config.inviteTicketSpki
        if (inviteTicketSpki == null) null else Base64.getDecoder().decode(inviteTicketSpki)
      }
    }
  }
}
