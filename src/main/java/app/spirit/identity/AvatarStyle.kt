/*
 * One avatar style the avatar service offers, as its config lists it.
 */
package app.spirit.identity

data class AvatarStyle(val id: String, val name: String, val description: String)
