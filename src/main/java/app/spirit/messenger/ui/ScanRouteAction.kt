/*
 * Runs one parameterless action on one of several screen view models, and classId picks which
 * action. The receiver given to the FunctionReferenceImpl constructor is cast to the view model
 * that the chosen branch expects, so classId and receiver must be created as a matching pair, or
 * the cast throws ClassCastException. Most branches first check the current state, then write a
 * busy or submitting flag into the state flow, and only then launch the suspending work on the
 * view model's scope. So invoke returns before that work finishes.
 */
package app.spirit.messenger.ui

import app.spirit.identity.DisputeReasons
import app.spirit.messenger.data.ReviewStatus
import app.spirit.messenger.data.refresh
import app.spirit.messenger.data.submit
import app.spirit.ui.screens.contacts.ChatsUiState
import app.spirit.ui.screens.services.EditorStep
import app.spirit.ui.screens.services.ProblemReportUi
import app.spirit.ui.screens.services.ReportUi
import app.spirit.ui.screens.services.ReviewWriteUi

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference shared by the messenger screens; classId selects which view-model action runs
// on the bound receiver.
class ScanRouteAction(
  arity: Int,
  receiver: Any?,
  owner: Class<*>,
  name: String,
  signature: String,
  flags: Int,
  val classId: Byte,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
  () -> Any? {
  override fun invoke(): Any? =
    when (classId.toInt()) {
      // Clears lastIgnored and the busy flag, and the run block yields the Unit returned by
      // update.
      0 -> (receiver as ScanViewModel).run { lastIgnored = null; state.update { it.copy(busy = false) } }
      1 -> {
        val vm = receiver as ProfilePictureViewModel
        vm.scope.launch { vm.reload() }
        Unit
      }
      2 -> {
        val vm = receiver as ListingViewModel
        // Nothing opens without a loaded policy. Otherwise a fresh report form is built from the
        // policy's reasons as id-label pairs, with an empty note and reportNoteMax from the
        // policy's limits.
        vm.policy?.let { p ->
          vm.report.value = ReportUi(p.reasons.map { r -> r.id to r.label }, null, "", p.limits.reportNoteMax, false, false, null)
        }
        Unit
      }
      3 -> {
        val vm = receiver as ListingViewModel
        // Submits only when a form is open and a reason is selected. The note is sent trimmed, so
        // "  spam " becomes "spam".
        vm.report.value?.let { cur ->
          cur.selected?.let { code ->
            vm.report.value = cur.copy(sending = true, error = null)
            vm.scope.launch { vm.submitReport(code, cur.note.trim()) }
          }
        }
        Unit
      }
      4 -> {
        (receiver as ListingViewModel).report.value = null
        Unit
      }
      5 -> {
        val vm = receiver as CategoryRequestViewModel
        val value = vm.state.value
        // All three fields are measured after trimming. For example, a name of "  ab  " counts as
        // 2 characters and fails the 3-character minimum.
        if (value.name.trim().length >= 3 && value.description.trim().length >= 10 && value.reason.trim().length >= 10) {
          vm.state.update { it.copy(busy = true, error = null) }
          vm.scope.launch { vm.submit(value) }
        } else {
          vm.state.update { it.copy(error = "Please describe the service and why (at least 10 characters each).") }
        }
        Unit
      }
      6 -> {
        val vm = receiver as OrderDetailViewModel
        // Whitespace-only drafts are ignored. The draft is cleared before the send launches, so a
        // second tap during the send sees an empty draft and sends nothing.
        val raw = vm.state.value.draft.trim()
        if (raw.isNotEmpty()) {
          vm.state.update { it.copy(draft = "", error = null) }
          vm.scope.launch { vm.onSend(raw, false) }
        }
        Unit
      }
      7 -> {
        val vm = receiver as OrderDetailViewModel
        // Opens the problem form. The "buyer_unresponsive" reason is kept only when it.seller is
        // true, and every other DisputeReasons entry is always kept.
        vm.state.update {
          it.copy(
            problem = ProblemReportUi(
              reasons = DisputeReasons.all.filter { (code, _) -> it.seller || code != "buyer_unresponsive" },
            ),
          )
        }
        Unit
      }
      8 -> {
        val vm = receiver as OrderDetailViewModel
        // Picked files are dropped along with the form reset, so no earlier attachments carry over
        // into the fresh form.
        vm.pickedFiles.clear()
        vm.state.update { it.copy(problem = ProblemReportUi(evidence = true, selected = null, messages = vm.lines())) }
        Unit
      }
      9 -> {
        val vm = receiver as OrderDetailViewModel
        // Does nothing unless a problem form is open and has a reason selected.
        vm.state.value.problem?.let { p ->
          p.selected?.let { code ->
            vm.state.update { it.copy(problem = p.copy(busy = true, error = null)) }
            vm.scope.launch { vm.onSubmitProblem(code) }
          }
        }
        Unit
      }
      10 -> {
        val vm = receiver as OrderDetailViewModel
        // Unlike the branch above, no selected reason is required here, and the whole form p is
        // passed to onSubmitDispute.
        vm.state.value.problem?.let { p ->
          vm.state.update { it.copy(problem = p.copy(busy = true, error = null)) }
          vm.scope.launch { vm.onSubmitDispute(p) }
        }
        Unit
      }
      11 -> (receiver as OrderDetailViewModel).onProblemClose()
      12 -> {
        val vm = receiver as OrderDetailViewModel
        // A null review status does nothing. Ready opens a blank ReviewWriteUi directly, and any
        // other status marks the screen busy and calls startReview first.
        vm.last?.review?.let { status ->
          if (status == ReviewStatus.Ready) {
            vm.state.update { it.copy(review = ReviewWriteUi()) }
          } else {
            vm.state.update { it.copy(busy = true, error = null) }
            vm.scope.launch { vm.startReview() }
          }
        }
        Unit
      }
      13 -> {
        val vm = receiver as OrderDetailViewModel
        vm.state.value.review?.let { r ->
          vm.state.update { it.copy(review = r.copy(busy = true, error = null)) }
          vm.scope.launch { vm.onSubmitReview(r) }
        }
        Unit
      }
      14 -> (receiver as OrderDetailViewModel).onReviewClose()
      15 -> {
        val vm = receiver as OrderDetailViewModel
        // The screen's error is cleared before onDeliverLink runs.
        vm.state.value.deliver?.let { d ->
          vm.state.update { it.copy(error = null, deliver = d) }
          vm.scope.launch { vm.onDeliverLink(d) }
        }
        Unit
      }
      16 -> (receiver as OrderDetailViewModel).onDeliverClose()
      17 -> {
        val vm = receiver as OrderDetailViewModel
        // confirming is cleared before the action runs, so a second invoke sees null and cannot
        // repeat the same confirmation.
        vm.state.value.confirming?.let { action ->
          vm.state.update { it.copy(confirming = null) }
          vm.run(action.id)
        }
        Unit
      }
      18 -> (receiver as OrderDetailViewModel).onDismiss()
      19 -> {
        val vm = receiver as OrderDetailViewModel
        val amount = vm.state.value.pin
        // Submits only when both a lock kind and a pin amount are present.
        vm.lock?.let { kind ->
          if (amount != null) {
            vm.state.update { it.copy(busy = true) }
            vm.scope.launch { vm.submitPin(amount, kind) }
          }
        }
        Unit
      }
      20 -> (receiver as OrderDetailViewModel).onPinDismiss()
      21 -> {
        val vm = receiver as ShopSetupViewModel
        val value = vm.state.value
        // The handle must be 3 to 20 characters: one of a-z first, then 2 to 19 of a-z, 0-9 or _.
        // For example, "ab" fails on length and "1shop" fails on its first character. The handle
        // is not trimmed.
        if (!Regex("^[a-z][a-z0-9_]{2,19}$").matches(value.handle)) {
          vm.state.update { it.copy(error = "Use 3 to 20 letters, digits or _, starting with a letter.") }
        } else if (value.name.trim().length < 2) {
          vm.state.update { it.copy(error = "Please give your shop a name.") }
        } else {
          vm.state.update { it.copy(busy = true, error = null) }
          vm.scope.launch { vm.submit(value) }
        }
        Unit
      }
      22 -> (receiver as ListingEditorViewModel).run { state.update { it.copy(disclaimerOpen = true) } }
      23 -> {
        val vm = receiver as ListingEditorViewModel
        val current = vm.state.value
        // check returns an error message or null. On success, Details advances to Pricing and any
        // other step advances to Publish.
        val failure = vm.check(current.step)
        if (failure != null) {
          vm.state.update { it.copy(error = failure) }
        } else {
          vm.state.update { it.copy(step = if (current.step == EditorStep.Details) EditorStep.Pricing else EditorStep.Publish, error = null) }
        }
        Unit
      }
      24 -> {
        val vm = receiver as ListingEditorViewModel
        val current = vm.state.value
        // Without acknowledgement, the tap does nothing. Details is checked before Pricing, and
        // the first failing step becomes the current step and shows its message.
        if (current.acknowledged) {
          val failure = listOf(EditorStep.Details, EditorStep.Pricing).firstNotNullOfOrNull { step -> vm.check(step)?.let { step to it } }
          if (failure == null) {
            vm.state.update { it.copy(submitted = true, error = null) }
            vm.onSubmit()
          } else {
            val (step, message) = failure
            vm.state.update { it.copy(error = message, step = step) }
          }
        }
        Unit
      }
      // The video fields on the view model and those in state are cleared together, so they cannot
      // disagree.
      25 -> (receiver as ListingEditorViewModel).run { video = null; newVideo = null; state.update { it.copy(videoThumb = null, videoLabel = null) } }
      26 -> (receiver as ListingEditorViewModel).state.update { it.copy(sourceOpen = true) }
      27 -> (receiver as ListingEditorViewModel).onCloseChooser()
      28 -> {
        val vm = receiver as ChatsViewModel
        // Runs only when accounts is present. The state is rebuilt from the current rows, pending
        // requests, unread total and lockedHidden, with the last field set to false, and then
        // refresh is launched.
        vm.accounts?.let { m ->
          vm.state.update { ChatsUiState(it.rows, it.pendingRequests, it.totalUnread, it.lockedHidden, false) }
          vm.scope.launch { m.refresh() }
        }
        Unit
      }
      else -> {
        // Every classId from 29 upward, and every negative one, reaches this branch.
        val vm = receiver as DeliveryDiagnosticsViewModel
        vm.scope.launch { vm.refresh() }
        Unit
      }
    }
}
