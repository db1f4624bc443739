/*
 * Wraps the intro_seen preference. Class id 0 returns it as a Boolean, false when it was never
 * written. Any other id stores true and returns Unit, so callers must cast the result.
 */
package app.spirit.messenger.protectedmedia

import android.content.SharedPreferences

/**
 * Reads the "intro_seen" flag, or marks the intro as seen, depending on the class id.
 */
private class ProtectedViewerRouteIntro(
  private val preferences: SharedPreferences,
  private val `$classId`: Byte,
) : Function0<Any?> {
  override fun invoke(): Any? {
    when (`$classId`.toInt()) {
      0 -> {
        return preferences.getBoolean("intro_seen", false)
      }
      else -> {
        // apply updates the in-memory value at once and writes it to disk in the background.
        preferences.edit().putBoolean("intro_seen", true).apply()
        return Unit
      }
    }
  }
}
