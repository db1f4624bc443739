/*
 * The account's own profile photo as a backup carries it.
 */
package app.spirit.identity

class BackupProfilePhoto(val version: Long, val jpeg: ByteArray, val fromAvatarStudio: Boolean)
