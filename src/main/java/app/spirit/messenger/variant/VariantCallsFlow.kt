/*
 * Wraps source so that every collection runs through a VariantCallsCollector. classId 0 maps
 * CallView emissions to presence flags, and any other id maps CameraId lists to identifiers.
 */
package app.spirit.messenger.variant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VariantCallsFlow(private val source: Flow<Any?>, private val classId: Byte) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val b = classId
        val flow = source
        when (b.toInt()) {
            0 -> {
                flow.collect(VariantCallsCollector(collector, 0))
            }
            else -> {
                flow.collect(VariantCallsCollector(collector, 1))
            }
        }
    }
}
