/*
 * Rules for files attached to a chat as they are: a reported MIME type is kept only when it is a
 * well-formed lowercase type/subtype pair (RFC 6838 restricted names); anything else is sent as
 * application/octet-stream.
 */
package app.spirit.messenger.data

object FilePrep {
    @JvmField
    val MIME = Regex("^[a-z0-9][a-z0-9!#$&^_.+-]{0,126}/[a-z0-9][a-z0-9!#$&^_.+-]{0,126}$")
}
