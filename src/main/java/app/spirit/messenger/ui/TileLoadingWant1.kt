/*
 * Works as one suspend lambda with two modes chosen by the constructor. The job-list constructor
 * keeps classId 0 or 1, and the flow constructor fixes it at 2. create copies the captured fields
 * into a new instance for each start, and invoke starts that copy, so label, saved and index begin
 * fresh. Progress lives in label and saved: label marks that the body was entered, so a resume
 * continues instead of restarting. The shared counter in flow mode is decremented once per
 * collector, whether the collector finishes or throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.spirit.messenger.ui

import app.spirit.messenger.data.LoadTimeline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.io.Serializable
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Shared coroutine body. For [classId] 0 and 1 it waits for every job in
 * [started] and then marks the timeline as fully shown; otherwise it collects
 * one flow of a combine into a channel, closing it when the last flow is done.
 */
internal class TileLoadingWant1: SuspendLambda,
    Function2<CoroutineScope, Continuation<Any?>, Any?> {



    /**
     * 0 notifies a LoadTimeline, 1 notifies a ProviderViewModel's timeline, and any other value
     * runs the flow collector.
     */
    private val classId: Byte
    private val target: Any?
    private val started: Serializable?

    var label: Boolean = false


    /**
     * Holds the flow array in mode 2; in modes 0 and 1 it holds the job iterator, stored before
     * each join so a resume continues from the next job.
     */
    var saved: Any? = null
    /**
     * Selects which flow this instance collects and also tags every value it forwards.
     */
    var index: Int = 0

    /**
     * remaining and channel are shared by all collectors of one combine; remaining is stored in
     * started and channel in target.
     */
    constructor(flows: Array<Flow<*>>?, index: Int, remaining: AtomicInteger?, channel: BufferedChannel<Any?>?, completion:
    Continuation<Any?>?): super(2, completion) {
        saved = flows
        this.index = index
        this.started = remaining
        this.target = channel
        this.classId = 2
    }

    constructor(jobs: ArrayList<*>?, target: Any?, completion:
    Continuation<Any?>?, classId: Byte): super(2, completion) {
        this.started = jobs
        this.target = target
        this.classId = classId
    }



    override fun invoke(scope: CoroutineScope,
                        completion: Continuation<Any?>): Any? =
        (create(scope, completion) as TileLoadingWant1).invokeSuspend(Result.success(Unit))



    /**
     * The casts assume the fields match classId, which holds because each constructor fills them
     * for its own mode.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when (classId.toInt()) {
        0 -> TileLoadingWant1(started as ArrayList<*>, target as LoadTimeline, completion as Continuation<Any?>, 0)

        1 -> TileLoadingWant1(started as ArrayList<*>, target as ProviderViewModel, completion as Continuation<Any?>, 1)

        else -> TileLoadingWant1(saved as Array<Flow<*>>, index, started as AtomicInteger,
            target as BufferedChannel<Any?>, completion as Continuation<Any?>)
    }



    override fun invokeSuspend(result: Result<Any?>): Any? {

        val target = target

        val started = started
        when (classId.toInt()) {
            0, 1 -> {
                when {
                    label -> {
                        // The saved iterator is already past the joined job, so the loop resumes
                        // at the next one. For example, with three jobs and a suspension on the
                        // second, the resume joins the third and then calls allShown.
                        val it = saved as Iterator<*>
                        result.getOrThrow()
                        run {
                            while (it.hasNext()) {
                                val job = it.next() as Job
                                saved = it
                                label = true
                                if (suspend { job.join() }.startCoroutineUninterceptedOrReturn(this) ===
                                    COROUTINE_SUSPENDED)
                                    return COROUTINE_SUSPENDED
                            }
                            // Reached only after every join has returned; an empty job list
                            // reaches it at once.
                            if (classId.toInt() == 0) (target as LoadTimeline).allShown()
                            else (target as ProviderViewModel).timeline.allShown()
                            return Unit
                        }

                    }

                    else -> {
                        result.getOrThrow()
                        // First entry: the loop starts from a new iterator over the job list.
                        val jobs = started as ArrayList<*>

                        val it = jobs.iterator()
                        while (it.hasNext()) {
                            val job = it.next() as Job
                            saved = it
                            label = true
                            if (suspend { job.join() }.startCoroutineUninterceptedOrReturn(this) ===
                                COROUTINE_SUSPENDED)
                                return COROUTINE_SUSPENDED
                        }
                        if (classId.toInt() == 0) (target as LoadTimeline).allShown()
                        else (target as ProviderViewModel).timeline.allShown()
                        return Unit
                    }
                }

            }

            else -> {

                val remaining = started as
                        AtomicInteger; val channel = target as
                        BufferedChannel<Any?>
                when {
                    label -> {
                        try {
                            result.getOrThrow()
                        } catch (e: Throwable) {
                            // A failure delivered on resume still counts this flow as done, so the
                            // last collector closes the channel even when an error occurred, and
                            // the error is then rethrown.
                            if (remaining.decrementAndGet() == 0) channel.close(null)
                            throw e
                        }
                    }

                    else -> {
                        result.getOrThrow()
                        try {
                            val flows = saved as Array<Flow<*>>
                            val i = index
                            // Forwards each value tagged with the index of its flow.
                            val collector = FlowCollector<Any?> { value -> channel.send(IndexedValue(i, value)) }
                            label = true
                            // If collect suspends, the flow's end arrives later through the label
                            // branch above.
                            if (suspend { flows[i].collect(collector) }.startCoroutineUninterceptedOrReturn(this) ===
                                COROUTINE_SUSPENDED)
                                return COROUTINE_SUSPENDED
                        } catch (e: Throwable) {
                            if (remaining.decrementAndGet() == 0) channel.close(null)
                            throw e
                        }
                    }
                }

                // If remaining started at 3, the third collector to finish drops it to 0 and
                // closes the channel, so receivers see the end only after all flows are done.
                if (remaining.decrementAndGet() == 0) channel.close(null)
                return Unit
            }
        }
    }

}
