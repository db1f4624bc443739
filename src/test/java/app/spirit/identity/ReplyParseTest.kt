package app.spirit.identity

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReplyParseTest {
    @Test
    fun anOrderPaymentReplyIsReadIntoItsOrderAndSignaturesAndAnErrorReplyThrows() {
        val reply = """{"order":{"id":"ord_1","shopId":"shop_1","listingId":"lst_1","listingVersion":2,"price":5000,
            "fee":100,"currency":"GHS","state":"FUNDS_RESERVED","stateVersion":3,"reserve":"reserved","acceptBy":99,
            "payoutCls":"fresh","events":[{"seq":1,"type":"paid","actor":"buyer","at":42}],"orderCurve":"c",
            "dispute":{"state":"OPEN","deadline":7,"reason":"not_delivered","id":"dsp_1"}},"signatures":["AQI"]}"""
        val money = OrderClient.money(MarketResponse(200, reply.toByteArray()))
        assertEquals("FUNDS_RESERVED", money.order.state)
        assertEquals(99L, money.order.acceptBy)
        assertEquals(OrderView.Event(1, "paid", "buyer", 42), money.order.events.single())
        assertEquals("not_delivered", money.order.dispute!!.reason)
        assertArrayEquals(byteArrayOf(1, 2), money.signatures.single() as ByteArray)

        val refused = runCatching { OrderClient.ok(MarketResponse(409, """{"error":"stale_state"}""".toByteArray())) }
        assertEquals("stale_state", (refused.exceptionOrNull() as MarketException).code)
    }

    @Test
    fun aContactMessageDecodesBackFromItsOwnEncoding() {
        val text = ContactMessage.decode(ContactMessage.Text("hi", "m1", null, 5L, null, true).encode()) as ContactMessage.Text
        assertEquals(listOf("hi", "m1", null, 5L, null, true), listOf(text.text, text.id, text.replyTo, text.seq, text.period, text.aware))
        val request = ContactMessage.decode(ContactMessage.Request("alice", IntroMailbox("box", "write"), null).encode())
        assertEquals("write", ((request as ContactMessage.Request).replyMailbox.write))
        val receipt = ContactMessage.decode(ContactMessage.Receipt(ReceiptKind.Read, listOf("w3", "w4")).encode()) as ContactMessage.Receipt
        assertEquals(ReceiptKind.Read to listOf("w3", "w4"), receipt.kind to receipt.ids)
        assertTrue(ContactMessage.decode("""{"v":1,"type":"LATER"}""") is ContactMessage.Unknown)
    }
}
