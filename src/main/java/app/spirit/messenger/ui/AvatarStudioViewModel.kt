/*
 * Drives the avatar-generation screen. It loads the studio config and the user's allowance, then
 * takes the user through the photo, style, likeness and description steps. It submits a generation
 * request and polls the job until it ends, showing either the resulting candidates or a failure.
 * All UI state lives in the single state flow, while config, photoBytes, jobId and polling hold
 * the non-UI data shared between calls. load runs once from init and may resume an active job;
 * submit and follow each restart polling, and finished is reached only from the polling loop once
 * a job is terminal.
 */
package app.spirit.messenger.ui

import androidx.core.os.BundleCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.identity.AvatarConfig
import app.spirit.identity.AvatarJob
import app.spirit.identity.AvatarLikeness
import app.spirit.identity.AvatarMe
import app.spirit.identity.AvatarRequest
import app.spirit.messenger.data.AvatarProblem
import app.spirit.messenger.data.PhoneAvatarStudio
import app.spirit.messenger.data.UserFacingException
import app.spirit.ui.screens.profile.AvatarCandidateUi
import app.spirit.ui.screens.profile.AvatarFailureUi
import app.spirit.ui.screens.profile.AvatarStep
import app.spirit.ui.screens.profile.AvatarStudioUi
import app.spirit.ui.screens.profile.AvatarStyleUi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date
import java.util.regex.Pattern

class AvatarStudioViewModel(val studio: PhoneAvatarStudio) : ViewModel() {
    val scope = viewModelScope
    val state = MutableStateFlow(AvatarStudioUi(true, null, AvatarStep.Photo, null, null, false, false, emptyList(), null, 0, "", "", emptyList(), false, null, false, false, "", emptyList(), null, false, "", null, false, false, null, null, false))
    var config: AvatarConfig? = null
    var photoBytes: ByteArray? = null
    var jobId: String? = null
    /**
     * Only one polling loop is kept, because follow cancels the previous one before starting
     * another.
     */
    var polling: Job? = null
    /**
     * Pause between job status requests, in milliseconds.
     */
    val pollMs = 2_500L

    /**
     * load is a suspend function, so it runs in viewModelScope and is cancelled together with the
     * view model.
     */
    init { scope.launch { load() } }

    /**
     * Returns true only when it moved the wizard back one step; on false the caller handles back
     * itself. Nothing steps back while loading, generating, or showing results, a failure, a
     * finished state or an unavailable message.
     */
    fun onBack(): Boolean {
        val s = state.value
        if (s.generating || s.results.isNotEmpty() || s.failure != null || s.done || s.loading || s.unavailable != null) return false
        val previous = when (s.step) {
            AvatarStep.Photo -> return false
            AvatarStep.Style -> AvatarStep.Photo
            AvatarStep.Likeness -> AvatarStep.Style
            AvatarStep.Describe -> AvatarStep.Likeness
            // the step after Describe goes back to it
            else -> AvatarStep.Describe
        }
        state.update { it.copy(step = previous) }
        return true
    }

    fun onLikeness(value: Int) {
        // Keeps the slider within 0..100, so 130 becomes 100. The label comes from the configured
        // bands, or from the default bands while config has not loaded yet.
        val clamped = value.coerceIn(0, 100)
        state.update { it.copy(likeness = clamped, likenessLabel = AvatarLikeness.label(clamped, config?.bands ?: AvatarLikeness.DEFAULT_BANDS)) }
    }

    suspend fun load() {
        try {
            val cfg = studio.config()
            config = cfg
            // The studio is closed when it is disabled or when both photo and no-photo modes are
            // off. This returns before the user is fetched, so styles and allowance stay unset.
            if (!cfg.enabled || (!cfg.photoEnabled && !cfg.noPhotoEnabled)) { state.update { it.copy(loading = false, unavailable = "Avatar Studio is temporarily unavailable. Please try again later.") }; return }
            val me = studio.me()
            val consent = studio.consented()
            val styles = cfg.styles.map { AvatarStyleUi(it.id, it.name, it.description) }
            val defaultLikeness = cfg.likenessDefault
            val consentToken = studio.supportCode()
            state.update { it.copy(loading = false, photoAllowed = cfg.photoEnabled, noPhotoAllowed = cfg.noPhotoEnabled, styles = styles, likeness = defaultLikeness, likenessLabel = AvatarLikeness.label(defaultLikeness, cfg.bands), consent = consent, supportCode = consentToken).withAllowance(me) }
            val active = me.activeJob
            // Resumes polling a job that was already running when the screen opened.
            if (active != null) follow(active)
        } catch (problem: AvatarProblem) {
            state.update { it.copy(loading = false, unavailable = problem.message) }
        }
    }

    suspend fun refreshAllowance() {
        // Best effort: if fetching the user fails, the previous allowance text stays as it is.
        runCatching { studio.me() }.getOrNull()?.let { me -> state.update { it.withAllowance(me) } }
    }

    fun submit(refineOf: String?, candidate: Int?, hint: String?) {
        val s = state.value
        // Does nothing until a style has been chosen.
        val styleId = s.styleId ?: return
        // A refinement of an earlier job never sends the photo again.
        val photo = if (refineOf == null) photoBytes else null
        // Consent is checked before anything is sent, so a photo never goes out without it.
        if (photo != null && !s.consent) { state.update { it.copy(error = "Please confirm the photo is of you, or of someone who gave permission.") }; return }
        state.update { it.copy(error = null, busy = true) }
        scope.launch {
            try {
                // Description and hint are collapsed to one line first. The consent flag is true
                // only when a photo is actually sent.
                val job = studio.submit(AvatarRequest(styleId, s.likeness, oneLine(s.description), photo, photo != null && s.consent, refineOf, hint?.let(::oneLine), candidate))
                // Old results and refine state are cleared only after the request is accepted, so
                // a failed submit keeps them on screen.
                state.update { it.copy(results = emptyList(), selected = null, refining = false, refineHint = "", busy = false) }
                follow(job.id)
            } catch (problem: AvatarProblem) {
                state.update { it.copy(error = problem.message, busy = false) }
                // A rejected submit may still have changed the quota, so the allowance is fetched
                // again.
                refreshAllowance()
            }
        }
    }

    fun onUseConfirmed(index: Int) {
        // Uses the job last passed to follow; index is a candidate index of that job.
        val id = jobId ?: return
        scope.launch {
            try {
                studio.useAsProfilePicture(id, index)
                state.update { it.copy(confirmingUse = false, done = true, busy = false) }
            } catch (e: Exception) {
                // Prefers the message of AvatarProblem or UserFacingException; any other exception
                // gets the generic text.
                val message = (e as? AvatarProblem)?.message ?: (e as? UserFacingException)?.message ?: "Couldn't set that picture. Please try again."
                state.update { it.copy(confirmingUse = false, error = message, busy = false) }
            }
        }
    }

    /** Uses candidate [index] of job [jobId] as the profile picture (the use action's work); busy ends either way. */
    suspend fun applyAvatar(jobId: String, index: Int) {
        try {
            studio.useAsProfilePicture(jobId, index)
            state.update { it.copy(confirmingUse = false, done = true, busy = false) }
        } catch (e: Exception) {
            val message = (e as? AvatarProblem)?.message ?: (e as? UserFacingException)?.message ?: "Couldn't set that picture. Please try again."
            state.update { it.copy(confirmingUse = false, error = message, busy = false) }
        }
    }

    fun follow(jobId: String) {
        this.jobId = jobId; polling?.cancel()
        state.update { it.copy(generating = true, generatingLine = LINES[0], failure = null) }
        polling = scope.launch {
            var tick = 0
            while (isActive) {
                // A failed status request ends polling and shows the error instead of retrying.
                val job = try { studio.job(jobId) } catch (problem: AvatarProblem) { state.update { it.copy(generating = false, error = problem.message) }; break }
                // The phrase cycles through LINES by tick, so ticks 0, 3 and 6 show the first
                // phrase and tick 4 shows the second.
                state.update { it.copy(generating = !job.terminal, generatingLine = LINES[tick.mod(LINES.size)]) }
                if (job.terminal) { finished(job); break }
                tick++
                delay(pollMs)
            }
        }
    }

    suspend fun finished(job: AvatarJob) {
        // The allowance is refreshed first, since a finished job may have used or restored a
        // credit.
        refreshAllowance()
        // Any state other than "COMPLETED" is treated as a failure.
        if (job.state != "COMPLETED") {
            val refund = if (job.creditRestored) "Your generation credit has not been lost. " else ""
            // Unknown or null error codes get the generic message. For "cancelled", the refund
            // note is shown alone, or a restart hint when no credit was restored.
            val failure = when (job.error) {
                "unusable_photo" -> AvatarFailureUi("That photo couldn't be used.", refund + "Please choose a clear photo of one face.")
                "safety" -> AvatarFailureUi("That look can't be created.", refund + "Try a different description or style.")
                "expired" -> AvatarFailureUi("This generation has expired.", refund + "Please try again.")
                "cancelled" -> AvatarFailureUi("Generation cancelled.", refund.trim().ifBlank { "You can start again any time." })
                else -> AvatarFailureUi("We couldn't create your avatars.", refund + "Please try again.")
            }
            state.update { it.copy(generating = false, failure = failure) }
            return
        }
        // Candidates appear at once without images as placeholders, and are then filled in one by
        // one.
        state.update { it.copy(generating = false, results = job.candidates.map { AvatarCandidateUi(it, null) }, selected = null) }
        for (index in job.candidates) {
            // A download or decode failure leaves that candidate's image null instead of ending
            // the loop.
            val preview = runCatching { BundleCompat.decodePreview(768, studio.candidate(job.id, index)) }.getOrNull()
            state.update { current -> current.copy(results = current.results.map { if (it.index == index) AvatarCandidateUi(index, preview) else it }) }
        }
        val results = state.value.results
        // The error is shown only when there were candidates and none of them could be decoded.
        if (job.candidates.isNotEmpty() && results.none { it.image != null }) {
            state.update { it.copy(error = "Your avatars couldn't be shown on this phone. Check your connection and open Avatar Studio again.") }
        }
    }

    companion object {
        val LINES = listOf("Preparing your style", "Shaping the portrait", "Finishing the details")
        /**
         * Collapses every whitespace run, newlines included, to one space and trims, so " a\n\tb "
         * becomes "a b".
         */
        fun oneLine(value: String): String = Pattern.compile("\\s+").matcher(value).replaceAll(" ").trim()
        fun AvatarStudioUi.withAllowance(me: AvatarMe): AvatarStudioUi {
            val resetsAt = me.monthlyResetsAt
            val total = me.welcomeLeft + me.monthlyLeft + me.promoLeft
            val text = when {
                total > 1 -> "$total complimentary generations remaining"
                total == 1 -> "1 complimentary generation remaining"
                // A date is shown only when nothing is left and a reset time is known; Date reads
                // resetsAt as epoch milliseconds.
                resetsAt != null -> "You've used your welcome Avatar Studio generations. Your next complimentary generation becomes available on ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(resetsAt))}."
                else -> "You've used your welcome Avatar Studio generations."
            }
            // Needs both a complimentary generation and daily allowance, so a total of 3 with
            // dailyLeft 0 gives false.
            return copy(allowance = text, canGenerate = total > 0 && me.dailyLeft > 0)
        }
    }
}
