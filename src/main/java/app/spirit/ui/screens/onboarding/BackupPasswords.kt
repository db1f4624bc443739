/*
 * The backup password rules shared by the backup screens and their view models: how strong a
 * typed password is, what stops it from being saved, and the show/hide toggle of its fields.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.spirit.ui.components.SpiritIconButton
import app.spirit.ui.icons.SpiritIconPaths

/** The shortest backup password accepted. */
private const val MIN_BACKUP_PASSWORD = 10

/**
 * Scores [password]: below the minimum length it is too short; past that, each of a long length
 * (16+) and a mix of three or more kinds of character (lower, upper, digit, other) adds a step.
 */
fun passwordStrength(password: String): PasswordStrength {
    if (password.length < MIN_BACKUP_PASSWORD) return PasswordStrength.TooShort
    val kinds = listOf<(Char) -> Boolean>(Char::isLowerCase, Char::isUpperCase, Char::isDigit, { c: Char -> !c.isLetterOrDigit() })
        .count { kind -> password.any(kind) }
    val steps = (if (password.length >= 16) 1 else 0) + (if (kinds >= 3) 1 else 0)
    return when (steps) {
        0 -> PasswordStrength.Fair
        1 -> PasswordStrength.Good
        else -> PasswordStrength.Strong
    }
}

/** Why [password] can't be saved yet, or null when it can. */
fun backupPasswordProblem(password: String, confirm: String, saved: Boolean): String? = when {
    passwordStrength(password) == PasswordStrength.TooShort -> "Use at least $MIN_BACKUP_PASSWORD characters."
    password != confirm -> "The two passwords don't match."
    !saved -> "Confirm that you've saved your password somewhere safe."
    else -> null
}

/** The eye button at the end of a password field; it flips [visible] for every field sharing it. */
@Composable
fun PasswordVisibilityToggle(visible: MutableState<Boolean>) {
    SpiritIconButton(
        if (visible.value) SpiritIconPaths.EyeOff else SpiritIconPaths.Eye,
        if (visible.value) "Hide password" else "Show password",
        { visible.value = !visible.value },
    )
}
