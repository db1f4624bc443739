/*
 * Tickets must be 500 to 700 characters, only letters, digits, '_' and '-'.
 */
package app.spirit.messenger.data;

import kotlin.text.Regex;

/** Shape of a signed signup ticket. */
public abstract class SignupInvites {
    public static final Regex TICKET = new Regex("^[A-Za-z0-9_-]{500,700}$");
}
