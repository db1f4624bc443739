// Stand-in for the producer block of a channel flow (kotlinx.coroutines' ChannelFlow, which the
// optimizer filed under com.google.firebase.datastorage): sends each value of the flow into the
// producer coroutine's channel.
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package com.google.firebase.datastorage

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.internal.ChannelFlow

class `JavaDataStorage$getSync$1`(
    private val flow: ChannelFlow<Any?>,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val kind: Byte,
) : suspend (ProducerScope<Any?>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<Any?>) {
        flow.collect { scope.send(it) }
    }
}
