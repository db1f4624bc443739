/*
 * A no-argument callback that branches on classId: 0 returns activeMarket from
 * Trace.getFull(host), or null when that is null, and any other value sends Chats to host.onTab
 * and returns Unit.
 */
package app.spirit.messenger.variant

import androidx.tracing.Trace
import androidx.tracing.getFull

import app.spirit.ui.components.SpiritTab

class VariantHostLambda(private val host: FeatureHost, private val classId: Byte) : Function0<Any?> {
    override fun invoke(): Any? {
        val b = classId
        when (b.toInt()) {
            0 -> {
                return Trace.getFull(host)?.activeMarket
            }
            else -> {
                host.onTab.invoke(SpiritTab.Chats)
                return Unit
            }
        }
    }
}
