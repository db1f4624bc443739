/*
 * Runs the order screen: reads the stored order into OrderDetailUi (facts, the next steps for
 * this side, the order chat), sends chat lines, runs a confirmed step (the buyer's pay behind the
 * app PIN, cancel, accept or revision; the seller's accept, decline, start or deliver) and opens
 * the problem, review and delivery sheets that ScanRouteAction and BuyViewModel2 drive.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.tracing.Trace
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.EvidenceFile
import app.spirit.messenger.data.OrderDetail
import app.spirit.messenger.data.PhoneOrders
import app.spirit.messenger.data.PinCheckResult
import app.spirit.messenger.data.ReviewStatus
import app.spirit.messenger.data.buyerAction
import app.spirit.messenger.data.openDispute
import app.spirit.messenger.data.order
import app.spirit.messenger.data.requestReviewToken
import app.spirit.messenger.data.sellerAction
import app.spirit.messenger.data.sendText
import app.spirit.ui.screens.services.DeliverUi
import app.spirit.ui.screens.services.OrderActionUi
import app.spirit.ui.screens.services.OrderDetailUi
import app.spirit.ui.screens.services.OrderLineUi
import app.spirit.ui.screens.services.ProblemReportUi
import app.spirit.ui.screens.services.ReviewWriteUi
import app.spirit.ui.screens.services.ghs
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OrderDetailViewModel(
    val orders: PhoneOrders,
    /** The app session that checks the PIN before a payment; null leaves paying unavailable. */
    val lock: AppSession?,
    val id: String,
) : ViewModel() {

    val scope: CoroutineScope = viewModelScope
    val state = MutableStateFlow(OrderDetailUi())

    /** The order as last read; null until the first read. */
    var last: OrderDetail? = null

    /** Files picked for a problem report, wiped once they are sent. */
    val pickedFiles = ArrayList<EvidenceFile>()

    init {
        scope.launch { opened() }
    }

    /** Reads the stored order again and rebuilds the screen. */
    suspend fun reload() {
        val detail = try {
            orders.order(id)
        } catch (e: Exception) {
            state.update { it.copy(loading = false, error = Trace.orderMessage(e)) }
            return
        }
        last = detail
        if (detail == null) {
            state.update { it.copy(loading = false, error = "This order is not on this phone.") }
            return
        }
        val summary = detail.summary
        val view = detail.view
        val seller = summary.role == "seller"
        val time = DateFormat.getTimeInstance(DateFormat.SHORT)
        val facts = buildList {
            add("Order" to summary.id)
            if (view != null) {
                if (view.fee > 0) add("Fee" to view.fee.ghs())
                view.acceptBy?.let { add("Accept by" to DateFormat.getDateTimeInstance().format(Date(it))) }
                view.autoCompleteAt?.let { add("Completes on" to DateFormat.getDateTimeInstance().format(Date(it))) }
            }
        }
        state.update {
            it.copy(
                loading = false,
                title = summary.title,
                alias = summary.alias,
                isEnquiry = summary.isEnquiry,
                seller = seller,
                price = summary.price.ghs(),
                status = view?.let { v -> app.spirit.messenger.data.OrderRules.stateText(v, seller) },
                facts = facts,
                actions = actionsFor(view?.state, seller, view?.dispute != null),
                lines = detail.messages.map { line ->
                    OrderLineUi(
                        line.id, line.text, line.outgoing, time.format(Date(line.at)),
                        when {
                            line.failed -> "Not sent"
                            line.sending -> "Sending"
                            else -> null
                        },
                    )
                },
                canChat = detail.canChat,
                chatNote = if (detail.canChat) null else "The chat opens once the order is paid.",
                canReport = detail.disputesAvailable && !summary.isEnquiry,
                canAddEvidence = detail.disputesAvailable && view?.dispute != null && view.dispute?.state != "DECIDED",
                evidenceNote = if (detail.evidenceSent > 0) "${detail.evidenceSent} sent to Spirit Support" else "",
                case = view?.dispute?.id,
                reviewAction = when (detail.review) {
                    ReviewStatus.Ready, ReviewStatus.CanRequest, ReviewStatus.Requested -> "Write a review"
                    else -> null
                },
            )
        }
    }

    /** The steps this side can take in [orderState]; the first is the main one. */
    private fun actionsFor(orderState: String?, seller: Boolean, disputed: Boolean): List<OrderActionUi> {
        if (disputed) return emptyList()
        return if (seller) when (orderState) {
            "FUNDS_RESERVED" -> listOf(OrderActionUi("accept", "Accept order", true), OrderActionUi("decline", "Decline", false))
            "SELLER_ACCEPTED" -> listOf(OrderActionUi("start", "Start work", true), OrderActionUi("cancel", "Cancel order", false))
            "IN_PROGRESS", "REVISION_REQUESTED" -> listOf(OrderActionUi("deliver", "Deliver", true), OrderActionUi("cancel", "Cancel order", false))
            else -> emptyList()
        } else when (orderState) {
            "AWAITING_PAYMENT" -> listOf(OrderActionUi("pay", "Pay", true), OrderActionUi("cancel", "Cancel order", false))
            "FUNDS_RESERVED" -> listOf(OrderActionUi("cancel", "Cancel order", false))
            "DELIVERED" -> listOf(OrderActionUi("accept-delivery", "Accept delivery", true), OrderActionUi("revision", "Ask for changes", false))
            else -> emptyList()
        }
    }

    /** Message ids of the order chat that can go with a problem report. */
    fun lines(): List<String> = last?.messages?.map { it.id } ?: emptyList()

    /** Opens the confirm sheet for the tapped step. */
    fun onAction(actionId: String) {
        state.value.actions.firstOrNull { it.id == actionId }?.let { action -> state.update { it.copy(confirming = action) } }
    }

    /** Runs a confirmed step: paying asks for the PIN, delivering opens the delivery sheet. */
    fun run(actionId: String) {
        val seller = state.value.seller
        when (actionId) {
            "pay" -> state.update { it.copy(pin = "", pinError = null) }
            "deliver" -> state.update {
                it.copy(deliver = DeliverUi(it.lines.filter { line -> line.outgoing }, null, false))
            }
            else -> {
                state.update { it.copy(busy = true, error = null) }
                scope.launch {
                    try {
                        if (seller) orders.sellerAction(id, actionId) else orders.buyerAction(id, actionId)
                    } catch (e: Exception) {
                        state.update { it.copy(error = Trace.orderMessage(e)) }
                    }
                    state.update { it.copy(busy = false) }
                    reload()
                }
            }
        }
    }

    fun onDismiss() = state.update { it.copy(confirming = null) }

    fun onPinChange(pin: String) = state.update { it.copy(pin = pin.filter(Char::isDigit).take(12), pinError = null) }

    fun onPinDismiss() = state.update { it.copy(pin = null, pinError = null, busy = false) }

    /** Checks the app PIN, then pays the order from the wallet. */
    suspend fun submitPin(pin: String, lock: AppSession) {
        val chars = pin.toCharArray()
        val checked = try { lock.confirmPin(chars) } finally { chars.fill('\u0000') }
        when (checked) {
            PinCheckResult.Ok -> try {
                orders.pay(id)
                state.update { it.copy(pin = null, pinError = null, busy = false) }
                reload()
            } catch (e: Exception) {
                state.update { it.copy(pin = null, busy = false, error = Trace.orderMessage(e)) }
            }
            is PinCheckResult.Wait -> state.update { it.copy(pin = "", busy = false, pinError = "Too many wrong PINs. Try again later.") }
            is PinCheckResult.Wrong -> state.update { it.copy(pin = "", busy = false, pinError = "That isn't your app PIN.") }
            else -> state.update { it.copy(pin = null, busy = false) }
        }
    }

    fun onDraft(text: String) = state.update { it.copy(draft = text) }

    /** Sends one chat line; a failure shows and the line stays marked as not sent. */
    suspend fun onSend(text: String, quiet: Boolean) {
        try {
            orders.sendText(id, text, quiet)
        } catch (e: Exception) {
            state.update { it.copy(error = Trace.orderMessage(e)) }
        }
        reload()
    }

    /** Opens a dispute for the chosen reason. */
    suspend fun onSubmitProblem(reason: String) {
        try {
            orders.openDispute(id, reason)
            state.update { it.copy(problem = it.problem?.copy(busy = false, sent = true)) }
            reload()
        } catch (e: Exception) {
            state.update { it.copy(problem = it.problem?.copy(busy = false, error = Trace.orderMessage(e))) }
        }
    }

    /** Sends the problem form's statement, chosen messages and picked files as evidence. */
    suspend fun onSubmitDispute(form: ProblemReportUi) = sendEvidence(form)

    fun onProblemClose() {
        pickedFiles.forEach { it.bytes.fill(0) }
        pickedFiles.clear()
        state.update { it.copy(problem = null) }
    }

    /** Asks the market for this order's review state again, gets its review token; a ready review opens the form. */
    suspend fun startReview() {
        try {
            orders.refreshBuyer(id)
            reload()
            if (last?.review == ReviewStatus.CanRequest || last?.review == ReviewStatus.Requested) {
                orders.requestReviewToken(id)
                reload()
            }
            if (last?.review == ReviewStatus.Ready) {
                state.update { it.copy(busy = false, review = ReviewWriteUi()) }
            } else {
                state.update { it.copy(busy = false, error = "A review can be written once the order is completed.") }
            }
        } catch (e: Exception) {
            state.update { it.copy(busy = false, error = Trace.orderMessage(e)) }
        }
    }

    fun onReviewRating(rating: Int) = state.update { it.copy(review = it.review?.copy(rating = rating, error = null)) }

    fun onReviewText(text: String) = state.update { it.copy(review = it.review?.copy(text = text, error = null)) }

    suspend fun onSubmitReview(form: ReviewWriteUi) = reviewPost(form)

    fun onReviewClose() = state.update { it.copy(review = null) }

    fun onDeliverChoose(messageId: String) = state.update { it.copy(deliver = it.deliver?.copy(chosen = messageId)) }

    suspend fun onDeliverLink(form: DeliverUi) = deliverSubmit(form)

    fun onDeliverClose() = state.update { it.copy(deliver = null) }
}
