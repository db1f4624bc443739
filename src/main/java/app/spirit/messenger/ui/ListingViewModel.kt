/*
 * Runs one listing's page: reads the listing from the signed catalogue and the market policy into
 * ListingDetailUi, fills in its photos and reviews as they arrive, and drives the report sheet
 * (ScanRouteAction 2-4), the order start (place the order, then pay behind the app PIN) and the
 * question to the seller (ListingViewModelSuspendLambda block 2). A placed order or a sent
 * question shows up in [opened], which the route follows to the order's page.
 */
package app.spirit.messenger.ui

import androidx.core.os.BundleCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.tracing.Trace
import app.relay.crypto.PinLayer
import app.spirit.identity.MarketCategory
import app.spirit.identity.MarketListing
import app.spirit.identity.MarketPolicy
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.data.PhoneOrders
import app.spirit.messenger.data.PinCheckResult
import app.spirit.messenger.data.PlaceOrderBlock
import app.spirit.messenger.data.listing
import app.spirit.messenger.data.startEnquiry
import app.spirit.ui.screens.services.AskUi
import app.spirit.ui.screens.services.ListingDetailUi
import app.spirit.ui.screens.services.OrderStartUi
import app.spirit.ui.screens.services.ReportUi
import app.spirit.ui.screens.services.ghs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ListingViewModel(
    val market: PhoneMarket,
    val orders: PhoneOrders?,
    val lock: AppSession?,
    val listingId: String,
) : ViewModel() {

    val scope: CoroutineScope = viewModelScope
    val detail = MutableStateFlow<ListingDetailUi?>(null)
    val report = MutableStateFlow<ReportUi?>(null)
    val order = MutableStateFlow<OrderStartUi?>(null)
    val ask = MutableStateFlow<AskUi?>(null)
    /** Set when the page could not be read. */
    val error = MutableStateFlow<String?>(null)
    /** The order or enquiry id to open next; the route navigates and clears it. */
    val opened = MutableStateFlow<String?>(null)

    var policy: MarketPolicy? = null
    var listing: MarketListing? = null
    /** The order placed but not paid yet, so a second confirm pays it instead of ordering again. */
    private var placed: String? = null

    init {
        scope.launch { load() }
    }

    suspend fun load() {
        try {
            val policy = market.policy(false).also { policy = it }
            val listing = market.listing(listingId)
            this.listing = listing
            if (listing == null) {
                error.value = "This service isn't listed any more."
                return
            }
            val category = policy.categories.map { it as MarketCategory }.firstOrNull { it.id == listing.category }
            val area = policy.areas.map { it as app.spirit.identity.MarketArea }.firstOrNull { it.id == listing.area }
            val available = listing.available && (category?.state ?: "OPEN") != "CLOSED"
            val own = market.stored()?.id == listing.shop.id
            detail.value = ListingDetailUi(
                id = listing.id,
                title = listing.title,
                shopHandle = listing.shop.handle,
                shopName = listing.shop.name,
                category = category?.name ?: listing.category,
                place = area?.let { a -> listing.radiusKm?.let { "${a.name}, within $it km" } ?: a.name },
                price = listing.price.ghs(),
                delivery = if (listing.deliveryType == "in_person") "In person, within ${listing.deliveryDays} days"
                else "Remote, within ${listing.deliveryDays} days",
                description = listing.description,
                photos = listing.media.map { null },
                available = available,
                policyMessage = category?.policyMessage.orEmpty(),
                orderable = available && !own && orders != null && listing.shop.chatKey != null,
                orderNote = if (orders == null) "Turn on the wallet in Profile to order services." else
                    "Your Spirit Tokens are held for this order until it is completed.",
                videoPoster = null,
                videoLabel = listing.video?.let { "Video, ${(it.durationMs + 999) / 1000} s" },
                reviews = null,
                shopId = listing.shop.id,
                own = own,
            )
            // Reviews and pictures fill in as they arrive.
            scope.launch { ListingViewModelSuspendLambda(this@ListingViewModel, listing, 0.toByte()).invoke(null) }
            loadPictures(listing)
        } catch (e: Exception) {
            error.value = PinLayer.marketMessage(e)
        }
    }

    private suspend fun loadPictures(listing: MarketListing) {
        listing.media.forEachIndexed { index, sha ->
            val image = runCatching { market.io { market.client.photoThumb(sha) } }.getOrNull()?.let { BundleCompat.decodePreview(640, it) }
            if (image != null) detail.update { ui -> ui?.copy(photos = ui.photos.mapIndexed { i, p -> if (i == index) image else p }) }
        }
        listing.video?.let { video ->
            val poster = runCatching { market.io { market.client.photoThumb(video.poster) } }.getOrNull()?.let { BundleCompat.decodePreview(640, it) }
            if (poster != null) detail.update { it?.copy(videoPoster = poster) }
        }
    }

    fun onReason(reason: String) = report.update { it?.copy(selected = reason, error = null) }

    fun onNote(note: String) = report.update { it?.let { ui -> ui.copy(note = note.take(ui.noteMax)) } }

    /** Sends the report; the sheet shows it as sent or shows why not. */
    suspend fun submitReport(reason: String, note: String) {
        try {
            market.io { market.client.report(listingId, reason, note) }
            report.update { it?.copy(sending = false, sent = true) }
        } catch (e: Exception) {
            report.update { it?.copy(sending = false, error = e.marketMessage()) }
        }
    }

    fun onOrder() {
        if (detail.value?.orderable == true) order.value = OrderStartUi()
    }

    fun onOrderDismiss() {
        if (order.value?.busy != true) order.value = null
    }

    /** Places the order (once) and asks for the app PIN to pay it. */
    fun onOrderConfirm() {
        val orders = orders ?: return
        val listing = listing ?: return
        order.update { it?.copy(busy = true, error = null) }
        scope.launch {
            try {
                if (placed == null) placed = PlaceOrderBlock(listing, orders)()
                order.update { it?.copy(busy = false, pin = "", pinError = null) }
            } catch (e: Exception) {
                order.update { it?.copy(busy = false, error = Trace.orderMessage(e)) }
            }
        }
    }

    fun onPinChange(pin: String) = order.update { it?.copy(pin = pin.filter(Char::isDigit).take(12), pinError = null) }

    /** Checks the app PIN, pays the placed order and opens it. */
    fun onPinConfirm() {
        val orders = orders ?: return
        val lock = lock ?: return
        val orderId = placed ?: return
        val pin = order.value?.pin ?: return
        order.update { it?.copy(busy = true) }
        scope.launch {
            val chars = pin.toCharArray()
            val checked = try { lock.confirmPin(chars) } finally { chars.fill('\u0000') }
            when (checked) {
                PinCheckResult.Ok -> try {
                    orders.pay(orderId)
                    order.value = null
                    placed = null
                    opened.value = orderId
                } catch (e: Exception) {
                    // The order stays placed, and the dialog says why it isn't paid; it can be paid
                    // from here again or from its own page.
                    order.update { it?.copy(busy = false, pin = null, error = Trace.orderMessage(e)) }
                }
                is PinCheckResult.Wait -> order.update { it?.copy(busy = false, pin = "", pinError = "Too many wrong PINs. Try again later.") }
                is PinCheckResult.Wrong -> order.update { it?.copy(busy = false, pin = "", pinError = "That isn't your app PIN.") }
                else -> order.value = null
            }
        }
    }

    fun onAsk() {
        if (orders != null && detail.value?.own == false) ask.value = AskUi("", false, null)
    }

    fun onAskText(text: String) = ask.update { it?.copy(text = text.take(1000), error = null) }

    fun onAskDismiss() {
        if (ask.value?.busy != true) ask.value = null
    }

    /** Sends the question as a new enquiry and opens its chat. */
    fun onAskSend() {
        val orders = orders ?: return
        val listing = listing ?: return
        val ui = ask.value ?: return
        if (ui.text.isBlank() || ui.busy) return
        ask.value = ui.copy(busy = true, error = null)
        scope.launch {
            try {
                val enquiryId = orders.startEnquiry(listing, ui.text.trim())
                ask.value = null
                opened.value = enquiryId
            } catch (e: Exception) {
                ask.value = ui.copy(busy = false, error = e.orderMessage())
            }
        }
    }
}
