/*
 * The app's glyphs as SVG path data on a 24-unit grid, read by SpiritIcon and SpiritFilledIcon.
 * The drawn art is not part of this tree: each glyph is one plain solid shape until it is supplied.
 */
package app.spirit.ui.icons

private val Plain = listOf("M5 5 L19 5 L19 19 L5 19 Z")

object SpiritIconPaths {
    val Ban = Plain
    val Bell = Plain
    val Camera = Plain
    val CameraOff = Plain
    val ChatText = Plain
    val Chats = Plain
    val Check = Plain
    val CheckDouble = Plain
    val ChevronLeft = Plain
    val ChevronRight = Plain
    val Clock = Plain
    val Close = Plain
    val Contacts = Plain
    val Dashboard = Plain
    val Eye = Plain
    val EyeOff = Plain
    val File = Plain
    val FileText = Plain
    val Flag = Plain
    val Help = Plain
    val Image = Plain
    val Lock = Plain
    val LogOut = Plain
    val Menu = Plain
    val Mic = Plain
    val Paperclip = Plain
    val Pencil = Plain
    val Phone = Plain
    val Play = Plain
    val Plus = Plain
    val QrCode = Plain
    val Reply = Plain
    val ScanFace = Plain
    val Search = Plain
    val Send = Plain
    val Settings = Plain
    val Share = Plain
    val Shield = Plain
    val ShieldCheck = Plain
    val Star = Plain
    val Store = Plain
    val Trash = Plain
    val TriangleAlert = Plain
    val User = Plain
    val UserPlus = Plain
    val Video = Plain
    val Wallet = Plain
    val WhatsappLogo = Plain
}

object SpiritFilledIconPaths {
    val Star = Plain
}
