/*
 * Turns a text into the module matrix of its QR code, row by row (true = dark), for SpiritQrCode.
 */
package app.spirit.messenger.ui

import io.nayuki.qrcodegen.QrCode

object QrCodes {
    fun modules(text: String): List<BooleanArray> {
        val qr = QrCode.encodeText(text, QrCode.Ecc.MEDIUM)
        return List(qr.size) { y -> BooleanArray(qr.size) { x -> qr.getModule(x, y) } }
    }
}
