/*
 * A refusal from the avatar service, carrying its error code or http_<status>.
 */
package app.spirit.identity

class AvatarException(val code: String) : Exception("avatar: $code")
