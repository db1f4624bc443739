/*
 * Decides when one ICE gather round is done and turns its result into the SDP passed to [done].
 * Other code updates the candidate counts, errors, ready, complete and firstUdpMs. Each evaluate
 * call reads them while holding the round's monitor and chooses to send, recheck later or wait. It
 * then runs the side effects outside the lock. A finished report is stored on the engine, and
 * either an empty round is retried after a delay or the local description is reduced to relay
 * candidates, tuned for Opus when the engine is tuned, and returned.
 */
package app.spirit.calls

import android.os.SystemClock

import androidx.work.`WorkerKt$$ExternalSyntheticLambda2`

import app.spirit.messenger.calls.CallCoordinator
import app.spirit.messenger.calls.`CallCoordinator$prepare$3$onFailed$1`

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.webrtc.PeerConnection

/**
 * One gather round of [engine]: settles exactly once, with [finished] guarding
 * against a double send.
 */
class Round(
    val engine: WebRtcAudioEngine,
    val connection: PeerConnection,
    val done: (Result<String>) -> Unit,
    val again: (() -> Unit)?,
) {
    val start = SystemClock.elapsedRealtime()
    val finished = AtomicBoolean(false)
    var udp = 0
    var tcp = 0
    var tls = 0
    val errors = ArrayList<String>()
    var ready = false
    var complete = false
    var firstUdpMs: Long? = null
    /**
     * -1 means no recheck is posted yet. The field then holds the last posted target time, so
     * repeated evaluations do not post duplicate callbacks for the same target.
     */
    var checkAt = -1L

    /**
     * Worked case for a tuned round: first UDP at 120 ms and an evaluation at 200 ms give at =
     * 420, so a recheck is posted 220 ms later and that call sends EarlyUdp. With only a TCP
     * candidate at 500 ms, the recheck is 1500 ms away. Untuned rounds and rounds without
     * candidates wait until complete is set.
     */
    fun evaluate() {
        val report = synchronized(this) {
            if (!ready || finished.get()) return
            val ms = SystemClock.elapsedRealtime() - start
            val firstUdp = firstUdpMs
            val anyCandidate = udp + tcp + tls > 0
            // A tuned round sends early: 300 ms after the first UDP candidate,
            // or at 2 s once any candidate exists.
            val step: GatherStep = if (complete) {
                GatherStep.Send(GatherOutcome.Complete)
            } else if (engine.tuned) {
                if (firstUdp != null) {
                    val at = firstUdp + 300L
                    if (ms >= at) GatherStep.Send(GatherOutcome.EarlyUdp) else GatherStep.CheckAt(at)
                } else if (anyCandidate) {
                    if (ms >= 2000L) GatherStep.Send(GatherOutcome.EarlyCap) else GatherStep.CheckAt(2000L)
                } else {
                    GatherStep.Wait
                }
            } else {
                GatherStep.Wait
            }
            when (step) {
                is GatherStep.Send ->
                    if (finished.compareAndSet(false, true)) {
                        GatherReport(
                            udp, tcp, tls, errors.toList(), step.outcome, ms, engine.emptyRetries,
                            warmHeadStartMs = engine.warmAt?.let { start - it },
                        )
                    } else {
                        null
                    }
                is GatherStep.CheckAt -> {
                    if (checkAt != step.elapsedMs) {
                        checkAt = step.elapsedMs
                        engine.handler.postDelayed(
                            { evaluate() },
                            (step.elapsedMs - ms).coerceAtLeast(1),
                        )
                    }
                    null
                }
                GatherStep.Wait -> null
            }
        }
        report?.let { itfc ->
            engine.lastReport = itfc
            // The engine's round is cleared only while it still refers to this round, so a newer
            // round installed meanwhile stays in place.
            if (engine.round === this) engine.round = null
            val retry = again
            // Only rounds given a retry action that gathered nothing come here. Counts 0 and 1
            // index the ladder, so at most two retries happen and a third empty round fails.
            if (retry != null && itfc.udp + itfc.tcp + itfc.tls == 0) {
                engine.generation.incrementAndGet()
                val count = engine.emptyRetries
                // Fixed ladder of delays for rounds that gathered no candidates.
                val delay = if (count >= 0 && count < 2) CallStats.EMPTY_RETRY_MS[count] else null
                if (delay == null) {
                    // Out of retries: give up with an error.
                    engine.preparing = false
                    done(Result.failure(NoRelayRoutesException("no relay route")))
                } else {
                    engine.emptyRetries = count + 1
                    engine.failedWhilePreparing = false
                    // emptyRetries is raised before posting, so the next empty round reads the
                    // next ladder step; the runnable carries the engine, this round and the retry
                    // action.
                    engine.handler.postDelayed(
                        `WorkerKt$$ExternalSyntheticLambda2`(engine, this, retry, 19.toByte()),
                        delay,
                    )
                }
            } else {
                // Hand back the description the gather actually produced.
                val description = connection.localDescription?.description
                // pendingFailure is captured before the flag is cleared below; swapping these
                // steps would lose the failure.
                val pendingFailure = retry != null && engine.failedWhilePreparing
                if (retry != null) {
                    engine.preparing = false
                    engine.failedWhilePreparing = false
                }
                if (description == null) {
                    done(Result.failure(IllegalStateException("no description")))
                } else {
                    // Only relay candidates are sent.
                    var sdp = CallSdp.relayOnly(description)
                    if (engine.tuned) {
                        // Merge the Opus parameters into its fmtp line, or add one
                        // after its rtpmap line when there is none.
                        val params = CallSdp.OPUS_PARAMS
                        // When an Opus payload is found, the lines are rejoined with CRLF endings
                        // and a trailing CRLF, whatever endings came in.
                        val lines = sdp.split("\r\n", "\n").filter { it.isNotEmpty() }
                        // The payload number comes from the first rtpmap line for opus/48000,
                        // matched case-insensitively; without such a line the SDP is sent
                        // unchanged.
                        val payload = lines.firstNotNullOfOrNull { line ->
                            Regex("^a=rtpmap:(\\d+) opus/48000", RegexOption.IGNORE_CASE)
                                .find(line)?.groupValues?.get(1)
                        }
                        if (payload != null) {
                            val prefix = "a=fmtp:$payload "
                            val hasFmtp = lines.any { it.startsWith(prefix) }
                            val rewritten = ArrayList<String>(lines.size + 1)
                            for (line in lines) {
                                if (line.startsWith(prefix)) {
                                    // Keys keep their first-seen order and OPUS_PARAMS values
                                    // overwrite them. For example, "minptime=10;useinbandfec=0"
                                    // with a params entry useinbandfec=1 becomes
                                    // "minptime=10;useinbandfec=1". Tokens without '=' or with an
                                    // empty key are dropped.
                                    val merged = LinkedHashMap<String, String>()
                                    for (pair in line.removePrefix(prefix).split(';')) {
                                        val eq = pair.indexOf('=')
                                        if (eq > 0) {
                                            merged[pair.substring(0, eq).trim()] = pair.substring(eq + 1).trim()
                                        }
                                    }
                                    merged.putAll(params)
                                    rewritten.add(prefix + merged.entries.joinToString(";") { "${it.key}=${it.value}" })
                                    continue
                                }
                                rewritten.add(line)
                                // A new fmtp line follows its rtpmap line only when none existed,
                                // so the fmtp line is never duplicated.
                                if (!hasFmtp && line.startsWith("a=rtpmap:$payload ")) {
                                    rewritten.add(prefix + params.entries.joinToString(";") { "${it.key}=${it.value}" })
                                }
                            }
                            sdp = rewritten.joinToString("\r\n", postfix = "\r\n")
                        }
                    }
                    done(Result.success(sdp))
                }
                // A failure reported while preparing is signalled now that a
                // description exists.
                if (pendingFailure && description != null) {
                    // This runs after done, so the caller already holds the SDP when the failure
                    // work is launched; with no listener the failure is dropped.
                    engine.listener?.let { listener ->
                        val coordinator = listener.text as CallCoordinator
                        coordinator.scope.launch(
                            block = `CallCoordinator$prepare$3$onFailed$1`(
                                coordinator,
                                listener.resultMetadata as AudioCallEngine,
                                null,
                                0.toByte(),
                            ) as suspend CoroutineScope.() -> Unit,
                        )
                    }
                }
            }
        }
    }
}
