/*
 * The process-wide call coordinator. Its machine turns each CallInput into a new CallState and a
 * list of CallEffect values; run applies those effects one input at a time: it buys a TURN
 * credential from the calls service with a call token the directory blind-signs, prepares and
 * drives the audio engine, sends the call messages through the messenger, reports the call to
 * Telecom, keeps CallService in the foreground, switches the audio mode, saves the call's
 * diagnostics, leaves the call note and publishes the CallView the call screen shows.
 */
package app.spirit.messenger.calls

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

import androidx.work.Configuration

import app.relay.crypto.Tickets

import app.spirit.calls.AudioCallEngine
import app.spirit.calls.CallStats
import app.spirit.calls.StatsSample
import app.spirit.calls.TurnServer
import app.spirit.calls.WebRtcAudioEngine
import app.spirit.identity.ContactMessage
import app.spirit.messenger.data.sendCallEvent

import com.google.zxing.Result as EngineListener

import java.security.SecureRandom
import java.util.Base64

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONObject
import org.webrtc.RTCStatsReport

class CallCoordinator(
    val scope: CoroutineScope,
    /** executor holds the application context, taskExecutor its AudioManager. */
    private val audio: Configuration,
    private val micGranted: () -> Boolean,
    private val callsUrl: () -> String,
    private val callsHost: () -> String,
    private val cameraGranted: () -> Boolean,
    val wallClock: () -> Long,
) {
    val io: CoroutineDispatcher = Dispatchers.IO
    val clock: () -> Long = CallsAttachElapsedRealtime
    internal val machine = Machine(CallConfig.DEFAULT)
    @Volatile var engine: AudioCallEngine? = null
        private set
    @Volatile var metrics: CallMetrics? = null
        private set
    @Volatile var messaging: MessengerCalls? = null
    @Volatile var route: AudioRoute = AudioRoute.Phone
    val platform = Platform(audio.taskExecutor as AudioManager?)
    private val _view = MutableStateFlow<CallView?>(null)
    val view: StateFlow<CallView?> get() = _view
    private val lock = Mutex()
    private val unsaved = ArrayList<LinkedHashMap<String, String>>()
    private var credential: TurnCredential? = null
    private var ticker: Job? = null
    private var poller: Job? = null

    /** Trades a call token with the calls service for a TURN credential; null when it refuses. */
    val credentialFor: (String) -> TurnCredential? = { token ->
        val (status, body) = TurnClient(callsUrl()).post("/v1/credentials", JSONObject().put("token", token).toString())
        if (status != 200) null else {
            val json = JSONObject(body as String)
            val list = json.getJSONArray("servers")
            val servers = ArrayList<TurnServer>()
            for (i in 0 until list.length()) {
                val s = list.getJSONObject(i)
                val urls = s.getJSONArray("urls")
                servers.add(TurnServer(s.getString("username"), s.getString("credential"),
                    ArrayList<String>().apply { for (j in 0 until urls.length()) add(urls.getString(j)) }))
            }
            val region = json.optString("region").takeIf { TurnClient.REGION.matches(it) } ?: callsHost()
            TurnCredential(json.getString("handle"), region, servers)
        }
    }

    // ─── user actions ─────────────────────────────────────────────────────────

    suspend fun startCall(peer: String, video: Boolean) {
        if (!micGranted()) return
        run(CallInput.Start(newId(), peer, clock()))
    }

    fun accept() { scope.launch { run(CallInput.Accept(clock())) } }

    fun decline() { scope.launch { declineCall() } }

    fun hangup() { scope.launch { hangupCall() } }

    suspend fun setRoute(next: AudioRoute) {
        route = next
        platform.setSpeaker(next == AudioRoute.Speaker)
        publish()
    }

    suspend fun handleOffer(contactId: String, offer: ContactMessage.Call) {
        run(CallInput.Remote(contactId, offer, clock(), wallClock()))
    }

    /** The messenger's sink for call messages from a contact. */
    fun onCallEvent(contactId: String, message: ContactMessage.Call, at: Long) {
        scope.launch { run(CallInput.Remote(contactId, message, clock(), at)) }
    }

    suspend fun messagingChanged(calls: MessengerCalls?) {
        if (calls == null) {
            val phase = machine.state.phase
            if (phase != CallPhase.Idle && phase != CallPhase.Ended) run(CallInput.Problem(CallEnd.CallingUnavailable, clock()))
            return
        }
        val pending = synchronized(unsaved) { unsaved.toList().also { unsaved.clear() } }
        pending.forEach { saveCallStats(calls, it) }
    }

    fun applyTurnCredential(next: TurnCredential) {
        credential = next
        metrics?.turnRegion = next.region
    }

    fun revoke(handle: String) {
        scope.launch(io) { runCatching { TurnClient(callsUrl()).post("/v1/credentials/revoke", JSONObject().put("handle", handle).toString()) } }
    }

    /** Stats that could not be stored wait here until messaging is back; at most ten are kept. */
    fun keep(stats: LinkedHashMap<String, String>) {
        synchronized(unsaved) { if (unsaved.size < 10) unsaved.add(stats) }
    }

    /** Clears an ended call so the screen closes. */
    suspend fun reset() {
        lock.withLock { if (machine.state.phase == CallPhase.Ended) machine.state = CallState() }
        publish()
    }

    fun id(): String = newId()

    /**
     * Call diagnostics' echo test: what a call rests on runs once with no contact (a call token, a
     * TURN credential, and relay gathering on two engines, the second answering the first's offer),
     * and its timings are stored as a reading the report shows.
     */
    suspend fun echoTest() {
        val calls = messaging ?: throw CallingUnavailableException("Calling is unavailable.")
        val context = audio.executor as Context
        val tuned = context.getSharedPreferences("spirit_calls", Context.MODE_PRIVATE).getBoolean("tuned", false)
        val reading = linkedMapOf("at" to wallClock().toString(), "role" to "echo", "tuned" to tuned.toString())
        val engines = listOf(WebRtcAudioEngine(context, tuned), WebRtcAudioEngine(context, tuned))
        var turn: TurnCredential? = null
        try {
            var started = clock()
            val token = withContext(io) { callToken() }
            reading["tokenMs"] = (clock() - started).toString()
            started = clock()
            turn = withContext(io) { credentialFor(token) } ?: throw CallingUnavailableException("The calls service refused a TURN credential.")
            reading["turnMs"] = (clock() - started).toString()
            reading["turnRegion"] = turn.region
            started = clock()
            @Suppress("UNCHECKED_CAST") val servers = turn.servers as ArrayList<TurnServer>
            val offer = describe(engines[0], servers, null)
            describe(engines[1], servers, offer)
            reading["gatherMs"] = (clock() - started).toString()
            // Relay candidates of the offer by transport.
            val candidates = offer.lines().filter { it.startsWith("a=candidate:") }.map { it.split(' ').getOrNull(2)?.lowercase().orEmpty() }
            reading["udp"] = candidates.count { it == "udp" }.toString()
            reading["tcp"] = candidates.count { it == "tcp" }.toString()
            reading["gather"] = if (candidates.isEmpty()) "no relay route" else "offer answered"
            reading["end"] = "Echo test passed"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reading["end"] = "Echo test failed: " + (e.message ?: e.javaClass.simpleName)
        } finally {
            engines.forEach { runCatching { it.close() } }
            turn?.let { revoke(it.handle) }
        }
        saveCallStats(calls, reading)
    }

    /** The engine's description for [offer] (an offer of its own when null), once relay gathering has ended. */
    private suspend fun describe(engine: WebRtcAudioEngine, servers: ArrayList<TurnServer>, offer: String?): String {
        val described = CompletableDeferred<String>()
        engine.prepare(servers, offer) { result -> result.fold({ described.complete(it) }, { described.completeExceptionally(it) }) }
        return withTimeout(20_000L) { described.await() }
    }

    /**
     * Call diagnostics' signalling check: the live connection that carries call invites is brought
     * up again and the relay is asked once for the intro inbox; the times are stored as a reading.
     */
    suspend fun signalingProbe() {
        val calls = messaging ?: throw CallingUnavailableException("Calling is unavailable.")
        val reading = linkedMapOf("at" to wallClock().toString(), "role" to "signalling")
        try {
            var started = clock()
            @Suppress("UNCHECKED_CAST") withContext(io) { (calls.refreshLive as suspend () -> Unit)() }
            reading["callSocket"] = "true"
            reading["liveMs"] = (clock() - started).toString()
            started = clock()
            withContext(io) { calls.messenger.sync { it == "intro" } }
            reading["relayMs"] = (clock() - started).toString()
            reading["end"] = "Signalling check passed"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reading["end"] = "Signalling check failed: " + (e.message ?: e.javaClass.simpleName)
        }
        saveCallStats(calls, reading)
    }

    // ─── the machine ──────────────────────────────────────────────────────────

    suspend fun run(input: CallInput) {
        val effects = lock.withLock { machine.step(input) }
        publish()
        val phase = machine.state.phase
        if (phase != CallPhase.Idle && phase != CallPhase.Ended && ticker?.isActive != true) {
            ticker = scope.launch { tickEverySecond(this) }
        }
        effects.forEach { apply(it) }
    }

    fun publish() {
        val s = machine.state
        val contactId = s.contactId
        // The screen names the peer by username; the contact id stands in when messaging is gone.
        val username = contactId?.let { id -> messaging?.messenger?.let { runCatching { it.store.contact(id)?.username }.getOrNull() } }
        _view.value = if (s.phase == CallPhase.Idle || contactId == null) null else
            CallView(s.phase, contactId, username ?: contactId, null, s.outgoing, s.connectedAt, s.muted, route, s.end)
    }

    private fun apply(effect: CallEffect) {
        val eng = engine as? WebRtcAudioEngine
        when (effect) {
            is CallEffect.Prepare -> {
                if (effect.offer == null) machine.state.callId?.let { telecom(it, incoming = false) }
                scope.launch { prepare(effect.offer) }
            }
            is CallEffect.Microphone -> eng?.setMicrophone(effect.sending)
            is CallEffect.Send -> scope.launch { send(effect) }
            is CallEffect.Unring -> scope.launch(io) { messaging?.unring(effect) }
            is CallEffect.Ringback -> platform.setMode(if (effect.on || engine != null) AudioManager.MODE_IN_COMMUNICATION else null)
            is CallEffect.Ringing -> {
                platform.setMode(if (effect.on) AudioManager.MODE_RINGTONE else null)
                if (effect.on) machine.state.callId?.let { telecom(it, incoming = true) }
            }
            is CallEffect.Note -> scope.launch(io) { messaging?.postCallNote(effect) }
            CallEffect.Release -> release()
            is CallEffect.RestartIce -> if (eng != null) eng.restart(effect.remoteOffer, CallCoordinatorDoneLambda(this, eng, machine.state.callId, 1))
            is CallEffect.ApplyAnswer -> if (eng != null) eng.applyAnswer(effect.sdp) { scope.launch { onMediaFailed(eng) } }
        }
    }

    suspend fun prepare(offer: String?) {
        val state = machine.state
        val callId = state.callId ?: return
        if (!micGranted()) return run(CallInput.Problem(CallEnd.MicDenied, clock()))
        val started = clock()
        val turn = credential ?: withContext(io) { runCatching { credentialFor(callToken()) }.getOrNull() }
            ?: return run(CallInput.Problem(CallEnd.CallingUnavailable, clock()))
        if (machine.state.callId != callId) return revoke(turn.handle)
        credential = turn
        // The "Tuned call setup" switch of call diagnostics.
        val tuned = (audio.executor as Context).getSharedPreferences("spirit_calls", Context.MODE_PRIVATE).getBoolean("tuned", false)
        val eng = WebRtcAudioEngine(audio.executor as Context, tuned)
        eng.listener = EngineListener(this, eng)
        engine = eng
        metrics = CallMetrics(state.outgoing, tuned, started, wallClock(), Process.getElapsedCpuTime()).also {
            it.turnMs = clock() - started
            it.turnRegion = turn.region
        }
        platform.setMode(AudioManager.MODE_IN_COMMUNICATION)
        foreground(true)
        @Suppress("UNCHECKED_CAST")
        eng.prepare(turn.servers as ArrayList<TurnServer>, offer, CallCoordinatorDoneLambda(this, eng, if (offer == null) null else callId, 0))
        poller = scope.launch { pollCallStats(this@CallCoordinator, eng) }
    }

    /**
     * A call token: a ticket the directory blind-signs under the call-token key (MessengerCalls.spki),
     * so the calls service can't tell who is calling; each token buys one credential.
     */
    private suspend fun callToken(): String {
        val calls = messaging ?: throw CallingUnavailableException("Calling is unavailable.")
        val messenger = calls.messenger
        val username = messenger.work { messenger.me().username }
        val token = messenger.directory.requestCallTokens(username, calls.spki, arrayListOf(Tickets.blind(4, calls.spki))).single()
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token)
    }

    private suspend fun send(effect: CallEffect.Send) {
        val calls = messaging ?: return run(CallInput.Problem(CallEnd.CallingUnavailable, clock()))
        val sent = withContext(io) { runCatching { calls.messenger.sendCallEvent(effect.contactId, effect.message, effect.ring) } }
        val envelope = sent.getOrNull()
        if (envelope == null) {
            if (machine.state.callId == effect.message.callId) run(CallInput.Problem(CallEnd.Failed, clock()))
        } else if (effect.ring) {
            lock.withLock {
                val s = machine.state
                if (s.callId == effect.message.callId) {
                    machine.state = s.copy(inviteEnvelopes = s.inviteEnvelopes + CallEnvelope(effect.contactId, envelope))
                }
            }
        }
    }

    private fun release() {
        poller?.cancel(); poller = null
        ticker?.cancel(); ticker = null
        val eng = engine
        engine = null
        runCatching { eng?.close() }
        val done = metrics
        metrics = null
        if (done != null) {
            val stats = diagnostics(done, machine.state)
            val calls = messaging
            scope.launch(io) { if (calls != null) saveCallStats(calls, stats) else keep(stats) }
        }
        credential?.let { revoke(it.handle) }
        credential = null
        platform.setMode(null)
        platform.setSpeaker(false)
        route = AudioRoute.Phone
        foreground(false)
        // The system's connection for this call ends with it.
        SpiritConnection.current?.takeIf { it.callId == machine.state.callId }?.let {
            SpiritConnection.current = null
            it.setDisconnected(DisconnectCause(if (machine.state.end == CallEnd.Hangup) DisconnectCause.LOCAL else DisconnectCause.REMOTE))
            it.destroy()
        }
    }

    /**
     * Reports the call to Telecom as a self-managed call of the app's phone account: an incoming one
     * rings through SpiritConnectionService, an outgoing one is placed there. The connection it makes
     * answers, rejects and hangs up through MathKt.events.
     */
    private fun telecom(callId: String, incoming: Boolean) {
        val context = audio.executor as Context
        val telecom = context.getSystemService(TelecomManager::class.java) ?: return
        runCatching {
            val account = PhoneAccountHandle(ComponentName(context, SpiritConnectionService::class.java), "spirit")
            telecom.registerPhoneAccount(PhoneAccount.builder(account, "Spirit").setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build())
            val extras = Bundle().apply { putString("app.spirit.messenger.call", callId) }
            if (incoming) {
                telecom.addNewIncomingCall(account, extras)
            } else {
                telecom.placeCall(Uri.fromParts("spirit", callId, null), Bundle().apply {
                    putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
                    putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras)
                })
            }
        }
    }

    /**
     * Keeps CallService (the ongoing-call notification with its End call action) in the foreground
     * while the call has its engine. It is named by class name: CallService itself needs the
     * activity its notification opens.
     */
    private fun foreground(on: Boolean) {
        val context = audio.executor as Context
        val service = Intent().setClassName(context, "app.spirit.messenger.calls.CallService")
        runCatching { if (on) context.startForegroundService(service) else context.stopService(service) }
    }

    /** Folds one stats report into the call's summary; reports from a replaced engine are dropped. */
    fun onStats(from: AudioCallEngine, report: RTCStatsReport?) {
        if (from !== engine || report == null) return
        val summary = metrics?.stats ?: return
        val all = report.statsMap.values
        val pair = all.firstOrNull { it.type == "transport" }?.members?.get("selectedCandidatePairId")?.let { report.statsMap[it.toString()] }
        val local = pair?.members?.get("localCandidateId")?.let { report.statsMap[it.toString()] }
        fun member(type: String, key: String) = when (type) {
            "candidate-pair" -> pair
            "local-candidate" -> local
            else -> all.firstOrNull { it.type == type }
        }?.members?.get(key)
        val sample = StatsSample(
            atMs = clock(),
            rttMs = CallStats.num(member("candidate-pair", "currentRoundTripTime"))?.times(1000),
            jitterMs = CallStats.num(member("inbound-rtp", "jitter"))?.times(1000),
            packetsLost = CallStats.num(member("inbound-rtp", "packetsLost"))?.toLong() ?: 0L,
            packetsReceived = CallStats.num(member("inbound-rtp", "packetsReceived"))?.toLong() ?: 0L,
            bytesSent = CallStats.num(member("outbound-rtp", "bytesSent"))?.toLong() ?: 0L,
            bytesReceived = CallStats.num(member("inbound-rtp", "bytesReceived"))?.toLong() ?: 0L,
            protocol = member("local-candidate", "protocol") as? String,
            port = CallStats.num(member("local-candidate", "port"))?.toInt(),
        )
        synchronized(summary) {
            if (summary.first == null) summary.first = sample
            summary.last = sample
            summary.n++
            sample.jitterMs?.let { summary.jitterSum += it; summary.jitterN++; summary.jitterMax = maxOf(summary.jitterMax ?: it, it) }
            sample.rttMs?.let { summary.rttSum += it; summary.rttN++; summary.rttMax = maxOf(summary.rttMax ?: it, it) }
            if (summary.firstAudioAtMs == null && sample.packetsReceived > 0) summary.firstAudioAtMs = sample.atMs
        }
    }

    private fun diagnostics(m: CallMetrics, s: CallState): LinkedHashMap<String, String> {
        val out = LinkedHashMap<String, String>()
        out["at"] = m.wallAt.toString()
        out["role"] = if (m.outgoing) "caller" else "callee"
        out["tuned"] = m.tuned.toString()
        s.end?.let { out["end"] = it.name }
        m.turnMs?.let { out["turnMs"] = it.toString() }
        m.turnRegion?.let { out["turnRegion"] = it }
        m.gather?.let { g ->
            out["gatherMs"] = g.elapsedMs.toString(); out["gather"] = g.outcome.name
            out["gatherRetries"] = g.retries.toString()
            out["udp"] = g.udp.toString(); out["tcp"] = g.tcp.toString(); out["tls"] = g.tls.toString()
            if (g.errors.isNotEmpty()) out["turnErrors"] = g.errors.joinToString(",")
        }
        s.connectedAt?.let { out["connectMs"] = (it - m.startedAt).toString() }
        val st = m.stats
        if (st.rttN > 0) out["rttAvg"] = "%.1f".format(st.rttSum / st.rttN)
        st.rttMax?.let { out["rttMax"] = "%.1f".format(it) }
        if (st.jitterN > 0) out["jitterAvg"] = "%.1f".format(st.jitterSum / st.jitterN)
        st.kbps(true)?.let { out["sendKbps"] = "%.1f".format(it) }
        st.kbps(false)?.let { out["recvKbps"] = "%.1f".format(it) }
        st.last?.protocol?.let { out["protocol"] = it }
        st.last?.port?.let { out["port"] = it.toString() }
        out["samples"] = st.n.toString()
        return LinkedHashMap(CallDiagnostics.clean(out))
    }

    /** The call's audio platform: speaker and audio mode. */
    class Platform(private val manager: AudioManager?) {
        fun setSpeaker(on: Boolean) { manager?.isSpeakerphoneOn = on }
        fun setMode(mode: Int?) { manager?.mode = mode ?: AudioManager.MODE_NORMAL }
    }

    /**
     * The call's state machine: each input gives the next state and the effects to apply. Inputs
     * that do not fit the current phase or call change nothing.
     */
    internal class Machine(private val config: CallConfig) {
        @Volatile var state = CallState()

        fun step(input: CallInput): List<CallEffect> {
            val s = state
            val active = s.phase != CallPhase.Idle && s.phase != CallPhase.Ended
            val out = ArrayList<CallEffect>()
            when (input) {
                is CallInput.Start -> if (!active) {
                    state = CallState(CallPhase.OutgoingPreparing, input.callId, input.contactId, true, input.at)
                    out.add(CallEffect.Prepare(null))
                }
                is CallInput.OfferReady -> if (s.phase == CallPhase.OutgoingPreparing) {
                    state = s.copy(phase = CallPhase.OutgoingRinging, since = input.at)
                    val invite = ContactMessage.CallInvite(s.callId, newId(), input.wallAt, (config.ringMs / 1000).toInt(), input.sdp)
                    out.add(CallEffect.Send(s.contactId!!, invite, true))
                    out.add(CallEffect.Ringback(true))
                }
                is CallInput.Accept -> if (s.phase == CallPhase.IncomingRinging) {
                    state = s.copy(phase = CallPhase.Accepting, since = input.at)
                    out.add(CallEffect.Ringing(s.contactId!!, false))
                    out.add(CallEffect.Prepare(s.remoteOffer))
                }
                is CallInput.AnswerReady -> if (s.phase == CallPhase.Accepting) {
                    state = s.copy(phase = CallPhase.Connecting, since = input.at, remoteOffer = null)
                    out.add(CallEffect.Send(s.contactId!!, ContactMessage.CallAnswer(s.callId, newId(), input.sdp), false))
                    out.add(CallEffect.Microphone(!s.muted))
                }
                is CallInput.RestartReady -> if (active) {
                    out.add(CallEffect.Send(s.contactId!!, ContactMessage.CallRenegotiate(s.callId, newId(), input.sdp, s.outgoing), false))
                }
                CallInput.Decline -> if (s.phase == CallPhase.IncomingRinging) {
                    out.add(CallEffect.Send(s.contactId!!, ContactMessage.CallDecline(s.callId, newId()), false))
                    end(CallEnd.Declined, 0L, out)
                }
                is CallInput.Hangup -> when (s.phase) {
                    CallPhase.OutgoingPreparing, CallPhase.OutgoingRinging -> {
                        out.add(CallEffect.Send(s.contactId!!, ContactMessage.CallCancel(s.callId, newId(), false), false))
                        end(CallEnd.Cancelled, input.at, out)
                    }
                    CallPhase.IncomingRinging -> return step(CallInput.Decline)
                    CallPhase.Accepting, CallPhase.Connecting, CallPhase.Connected, CallPhase.Reconnecting -> {
                        out.add(CallEffect.Send(s.contactId!!, ContactMessage.CallEnd(s.callId, newId(), false), false))
                        end(CallEnd.Hangup, input.at, out)
                    }
                    else -> Unit
                }
                is CallInput.Mute -> if (active) {
                    state = s.copy(muted = input.muted)
                    if (s.phase == CallPhase.Connecting || s.phase == CallPhase.Connected || s.phase == CallPhase.Reconnecting) {
                        out.add(CallEffect.Microphone(!input.muted))
                    }
                }
                is CallInput.MediaConnected -> if (s.phase == CallPhase.Connecting || s.phase == CallPhase.Reconnecting) {
                    state = s.copy(phase = CallPhase.Connected, connectedAt = s.connectedAt ?: input.at, since = input.at)
                    if (s.outgoing && s.phase == CallPhase.Connecting) out.add(CallEffect.Microphone(!s.muted))
                }
                is CallInput.MediaDisconnected -> if (s.phase == CallPhase.Connected) {
                    state = s.copy(phase = CallPhase.Reconnecting, since = input.at)
                    if (s.outgoing) out.add(CallEffect.RestartIce(null))
                }
                CallInput.MediaFailed -> if (active) {
                    out.add(CallEffect.Send(s.contactId!!, ContactMessage.CallEnd(s.callId, newId(), true), false))
                    end(CallEnd.Failed, s.since, out)
                }
                is CallInput.Problem -> if (active) {
                    if (s.phase != CallPhase.IncomingRinging) {
                        out.add(CallEffect.Send(s.contactId!!, ContactMessage.CallEnd(s.callId, newId(), true), false))
                    }
                    end(input.end, input.at, out)
                }
                is CallInput.Tick -> if (active) {
                    val waited = input.at - s.since
                    when {
                        s.phase == CallPhase.OutgoingRinging && waited >= config.ringMs -> {
                            out.add(CallEffect.Send(s.contactId!!, ContactMessage.CallCancel(s.callId, newId(), true), false))
                            end(CallEnd.NoAnswer, input.at, out)
                        }
                        s.phase == CallPhase.IncomingRinging && waited >= config.ringMs -> end(CallEnd.Missed, input.at, out)
                        (s.phase == CallPhase.Connecting || s.phase == CallPhase.Accepting) && waited >= config.connectMs -> {
                            out.add(CallEffect.Send(s.contactId!!, ContactMessage.CallEnd(s.callId, newId(), true), false))
                            end(CallEnd.Failed, input.at, out)
                        }
                        s.phase == CallPhase.Reconnecting && waited >= config.reconnectMs -> {
                            out.add(CallEffect.Send(s.contactId!!, ContactMessage.CallEnd(s.callId, newId(), true), false))
                            end(CallEnd.ConnectionLost, input.at, out)
                        }
                    }
                }
                is CallInput.Remote -> remote(input, out)
            }
            return out
        }

        private fun remote(input: CallInput.Remote, out: ArrayList<CallEffect>) {
            val s = state
            val m = input.message
            val active = s.phase != CallPhase.Idle && s.phase != CallPhase.Ended
            if (m is ContactMessage.CallInvite) {
                if (active) {
                    if (m.callId != s.callId) out.add(CallEffect.Send(input.contactId, ContactMessage.CallBusy(m.callId, newId()), false))
                } else if (input.wallAt - m.at > m.ttlSeconds * 1000L) {
                    // A stale invite only leaves a missed-call note.
                    out.add(CallEffect.Note(input.contactId, CallNote.Missed, null))
                } else {
                    state = CallState(CallPhase.IncomingRinging, m.callId, input.contactId, false, input.at, remoteOffer = m.sdp)
                    out.add(CallEffect.Ringing(input.contactId, true))
                }
                return
            }
            if (!active || m.callId != s.callId || input.contactId != s.contactId) return
            when (m) {
                is ContactMessage.CallAnswer -> if (s.phase == CallPhase.OutgoingRinging) {
                    state = s.copy(phase = CallPhase.Connecting, since = input.at)
                    out.add(CallEffect.Ringback(false))
                    if (s.inviteEnvelopes.isNotEmpty()) out.add(CallEffect.Unring(s.contactId, s.inviteEnvelopes.map { it.envelopeId }))
                    out.add(CallEffect.ApplyAnswer(m.sdp))
                }
                is ContactMessage.CallDecline -> end(CallEnd.Declined, input.at, out)
                is ContactMessage.CallBusy -> end(CallEnd.Unavailable, input.at, out)
                is ContactMessage.CallCancel -> if (s.phase == CallPhase.IncomingRinging || s.phase == CallPhase.Accepting) {
                    end(if (m.timeout) CallEnd.Missed else CallEnd.Cancelled, input.at, out)
                }
                is ContactMessage.CallEnd -> end(if (m.failed) CallEnd.Failed else CallEnd.RemoteHangup, input.at, out)
                is ContactMessage.CallRenegotiate ->
                    out.add(if (m.offer) CallEffect.RestartIce(m.sdp) else CallEffect.ApplyAnswer(m.sdp))
                else -> Unit
            }
        }

        // Ends the call: stops ringing, releases the engine and leaves the note for the chat.
        private fun end(reason: CallEnd, at: Long, out: ArrayList<CallEffect>) {
            val s = state
            val contactId = s.contactId!!
            state = s.copy(phase = CallPhase.Ended, end = reason, remoteOffer = null)
            if (s.phase == CallPhase.OutgoingRinging) out.add(CallEffect.Ringback(false))
            if (s.phase == CallPhase.IncomingRinging) out.add(CallEffect.Ringing(contactId, false))
            if (s.inviteEnvelopes.isNotEmpty() && s.connectedAt == null) out.add(CallEffect.Unring(contactId, s.inviteEnvelopes.map { it.envelopeId }))
            out.add(CallEffect.Release)
            val connected = s.connectedAt
            val note = when {
                connected != null -> if (s.outgoing) CallNote.Outgoing else CallNote.Incoming
                reason == CallEnd.Declined -> CallNote.Declined
                reason == CallEnd.Cancelled -> if (s.outgoing) CallNote.Cancelled else CallNote.Missed
                reason == CallEnd.Missed -> CallNote.Missed
                reason == CallEnd.NoAnswer -> CallNote.NoAnswer
                reason == CallEnd.Unavailable || reason == CallEnd.CallingUnavailable -> CallNote.Unavailable
                else -> CallNote.Failed
            }
            out.add(CallEffect.Note(contactId, note, connected?.let { (at - it).coerceAtLeast(0L) }))
        }
    }

    companion object {
        private val random = SecureRandom()

        /** A 22-character call or event id. */
        fun newId(): String = ByteArray(16).also(random::nextBytes)
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

        /** The text of the chat note a call leaves. */
        @JvmStatic
        fun noteText(note: CallNote, durationMs: Long?): String {
            val length = durationMs?.let { " · %d:%02d".format(it / 60000, it / 1000 % 60) } ?: ""
            return when (note) {
                CallNote.Outgoing -> "Outgoing call$length"
                CallNote.Incoming -> "Incoming call$length"
                CallNote.Missed -> "Missed call"
                CallNote.Declined -> "Declined call"
                CallNote.Cancelled -> "Cancelled call"
                CallNote.NoAnswer -> "No answer"
                CallNote.Unavailable -> "Unavailable for calls"
                CallNote.Failed -> "Call failed"
            }
        }
    }
}
