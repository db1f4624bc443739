/*
 * Packs sixteen suspend blocks into one function object. Each constructor stores a block number in
 * classId and up to three values in receiver, owner and captured. invoke switches on classId,
 * casts those slots back to the types that block needs, and runs it with the call's argument. Most
 * blocks fetch or send data through a market, gallery, orders, setup or messenger object and write
 * the outcome into screen state. Blocks 6, 11 and 13 keep looping or collecting while their
 * coroutine lives, and the rest adapt channels, preferences and flows. A caller must fill exactly
 * the slots its block reads, or the casts in invoke fail.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.spirit.messenger.ui

import android.os.SystemClock
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.snapshotFlow
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.`PreferencesKt$edit$2`
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.tracing.Trace
import androidx.work.impl.WorkerWrapper
import app.relay.crypto.PinLayer
import app.spirit.identity.GalleryKind
import app.spirit.identity.ListingReview
import app.spirit.identity.ListingReviews
import app.spirit.identity.MarketListing
import app.spirit.messenger.data.redeemTicket
import app.spirit.messenger.data.AttachmentContent
import app.spirit.messenger.data.ContactSummary
import app.spirit.messenger.data.LoadTimeline
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.data.media
import app.spirit.messenger.data.reviews
import app.spirit.messenger.data.startEnquiry
import app.spirit.messenger.data.PhoneOrders
import app.spirit.messenger.data.ShopInfo
import app.spirit.messenger.data.shop
import app.spirit.ui.screens.profile.LicenceFactUi
import app.spirit.messenger.data.TicketResult
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.variant.`Variant$routes$4$1$1`
import app.spirit.ui.screens.onboarding.CodeUiState
import app.spirit.ui.screens.onboarding.PhoneNumberUiState
import app.spirit.ui.screens.profile.GalleryActions
import app.spirit.ui.screens.profile.LicenceDetailUi
import app.spirit.ui.screens.profile.LicenceTextUi
import app.spirit.ui.screens.services.AskUi
import app.spirit.ui.screens.services.ListingDetailUi
import app.spirit.ui.screens.services.ListingReviewsUi
import app.spirit.ui.screens.services.ReportUi
import app.spirit.ui.screens.services.ReviewItemUi
import com.google.firebase.datastorage.JavaDataStorage
import com.google.firebase.datastorage.`JavaDataStorage$getSync$1`
import java.text.DateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import app.spirit.hubs.`Regex$$ExternalSyntheticLambda0`
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ProducerCoroutine
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.withContext

/**
 * Suspend blocks used by several screens, kept in one class; [classId] selects the block that
 * [invoke] runs, and [receiver], [owner] and [captured] hold the values that block works on.
 */
class ListingViewModelSuspendLambda : suspend (Any?) -> Any? {
    /**
     * Selects the branch of invoke. Values 0 to 15 each have their own branch, and any other value
     * runs the channel-flow branch.
     */
    val classId: Byte
    /**
     * The slots have no fixed meaning. Each branch casts them to what it needs, so one slot can
     * hold a builder in one block and a string in another.
     */
    val receiver: Any?
    val owner: Any?
    val captured: Any?

    constructor(model: ListingViewModel, reason: String, ui: ReportUi) {
        // Report block: the view model goes in owner, the chosen reason in receiver and the report
        // form in captured, which is the layout branch 3 reads.
        classId = 3
        owner = model
        receiver = reason
        captured = ui
    }

    /**
     * Enquiry block: here the AskUi goes in owner and the listing in captured, matching the casts
     * in branch 2.
     */
    constructor(builder: WorkerWrapper.Builder, listing: MarketListing, ui: AskUi) {
        classId = 2
        receiver = builder
        captured = listing
        owner = ui
    }

    /**
     * Parameters come in the order receiver, owner, captured, then the block number, for blocks
     * that read all three slots.
     */
    constructor(receiver: Any?, owner: Any?, captured: Any?, classId: Byte) {
        this.classId = classId
        this.receiver = receiver
        this.owner = owner
        this.captured = captured
    }

    /**
     * Leaves receiver null, so it suits only blocks that never read it, such as 0, 6, 9 or 15.
     */
    constructor(owner: Any?, captured: Any?, classId: Byte) {
        this.classId = classId
        this.receiver = null
        this.owner = owner
        this.captured = captured
    }

    /**
     * Sets only captured, for blocks such as 1, 5, 8 and 12 that read no other slot.
     */
    constructor(captured: Any?, classId: Byte) {
        this.classId = classId
        this.receiver = null
        this.owner = null
        this.captured = captured
    }

    /**
     * Only blocks 6, 8, 9, 12 and the default branch read the argument. Most blocks return Unit.
     * Block 4 returns the detail UI or null, 9 returns the loaded flag, 12 returns a username or
     * null, 14 returns the data store result and 15 returns a ChannelResult.
     */
    override suspend fun invoke(argument: Any?): Any? {
        return when (classId.toInt()) {
            // Loads a listing's reviews into its detail screen.
            0 -> {
                val model = owner as ListingViewModel
                val listing = captured as MarketListing
                // Any failure while fetching, including the cast, leaves reviews null, and then
                // the detail state is not touched.
                val reviews = runCatching {
                    val market = model.market
                    market.reviews(listing.id)
                }.getOrNull()
                if (reviews != null) {
                    // Reviews are only merged into a detail that is present. A null detail stays
                    // null.
                    model.detail.update { current ->
                        if (current != null) {
                            val reviewList = reviews.reviews as List<ListingReview>
                            val rating = reviews.rating
                            // Locale.ROOT keeps a dot as the decimal separator, so an average of
                            // 3.84 shows as 3.8 on every device.
                            val average = if (rating != null) String.format(Locale.ROOT, "%.1f", rating.average) else null
                            // Without a rating summary, the count falls back to the number of
                            // reviews returned. For example, 3 reviews give a count of 3 and no
                            // average.
                            val count = if (rating != null) rating.count.toLong() else reviewList.size.toLong()
                            // Only the first five reviews after sorting are shown, while the count
                            // still reports the full total.
                            val items = reviewList
                                .sortedBy { -it.day }
                                .take(5)
                                .map { review ->
                                    // review.day counts days since the epoch
                                    val date = DateFormat.getDateInstance(DateFormat.MEDIUM)
                                        .apply { timeZone = TimeZone.getTimeZone("UTC") }
                                        .format(Date(review.day * 86400000L))
                                    // Dates use the device's default locale in medium style,
                                    // read in UTC to match the day count.
                                    ReviewItemUi(review.id, review.text, review.rating, date)
                                }
                            // The new reviews block is placed into a copy of the current detail.
                            current.copy(reviews = ListingReviewsUi(average, count, items))
                        } else {
                            null
                        }
                    }
                }
                Unit
            }
            // Downloads the shown gallery item and asks the screen to save it.
            1 -> {
                val model = captured as GalleryViewerViewModel
                // The block does nothing and returns Unit when no item matches currentId or the
                // item does not allow download.
                val view = model.items.firstOrNull { it.id == model.currentId }
                    ?.takeIf { it.allowDownload } ?: return Unit
                // A failed download is swallowed, so no save request is made and no error is
                // shown.
                val bytes = runCatching {
                    val gallery = model.gallery
                    gallery.media(model.owner, view.id)
                }.getOrNull()
                if (bytes != null) {
                    val kind = view.kind
                    // Only video is told apart: it gets an MP4 type and name, and every other kind
                    // is saved as a JPEG.
                    val mimeType = if (kind == GalleryKind.Video) "video/mp4" else "image/jpeg"
                    val fileName = if (kind == GalleryKind.Video) "spirit-video.mp4" else "spirit-photo.jpg"
                    // This block only downloads. The file itself is handed on through saveRequest.
                    model.saveRequest.value = AttachmentContent(mimeType, bytes, fileName)
                }
                Unit
            }
            // Sends an enquiry about a listing.
            2 -> {
                val builder = receiver as WorkerWrapper.Builder
                val ui = owner as AskUi
                try {
                    // The builder's fields serve as holders here: configuration holds the orders
                    // service, appContext the form state flow, and workSpec a callback taking the
                    // new enquiry id.
                    val orders = builder.configuration as PhoneOrders
                    val listing = captured as MarketListing
                    // On success the form state is set to null and the id goes to the callback. On
                    // any Exception the form is replaced by a copy carrying the message from
                    // Trace.orderMessage.
                    val enquiryId = orders.startEnquiry(listing, ui.text)
                    (builder.appContext as MutableStateFlow<Any?>).value = null
                    (builder.workSpec as (String) -> Any?).invoke(enquiryId)
                } catch (e: Exception) {
                    (builder.appContext as MutableStateFlow<Any?>).value =
                        ui.copy(busy = false, error = Trace.orderMessage(e))
                }
                Unit
            }
            // Reports a listing.
            3 -> {
                val model = owner as ListingViewModel
                // Both outcomes change the report form only if it is still present. Failure also
                // stores the message from PinLayer.marketMessage.
                try {
                    val market = model.market
                    val listingId = model.listingId
                    val reason = receiver as String
                    // The note is trimmed before sending, so a note of only spaces is sent as an
                    // empty string.
                    val note = (captured as ReportUi).note.trim()
                    market.io { market.client.report(listingId, reason, note) }
                    model.report.update { ui ->
                        ui?.copy(sending = false, sent = true)
                    }
                } catch (e: Exception) {
                    // Only Exception is caught here, so other throwables pass through to the
                    // caller.
                    model.report.update { ui ->
                        ui?.copy(sending = false, error = PinLayer.marketMessage(e))
                    }
                }
                Unit
            }
            // Builds the detail screen of one open source component.
            4 -> {
                val load = (owner as OpenSourceLicenceDetailViewModel).load
                // load is called each time this block runs, and its result must be an
                // OpenSourceNotices.
                val notices = (load as suspend () -> Any?).invoke() as OpenSourceNotices
                val id = captured as String
                // An id with no matching component makes the block return null.
                val component = notices.components.firstOrNull { it.id == id } ?: return null
                val facts = arrayOf(
                    Pair("Version", component.version),
                    Pair("Licence", component.licence),
                    component.copyright?.let { Pair("Copyright", it) },
                    Pair("Source", component.source),
                ).filterNotNull()
                val sections = component.texts.map { (title, textKey) ->
                    val text: CharSequence = notices.texts[textKey] ?: ""
                    // Text is cut at BLANK_LINE matches, trailing whitespace is trimmed from each
                    // piece, and blank pieces are dropped.
                    val paragraphs = OpenSourceNotices.BLANK_LINE.split(text)
                        .map { it.trimEnd() }
                        .filter { !it.isBlank() }
                        .map { paragraph ->
                            val lines = paragraph.lines()
                            // Hard-wrapped prose is joined into one line; indented, spaced or list lines keep their breaks.
                            if (lines.size > 1 && lines.all { line ->
                                    !line.isBlank() && !line[0].isWhitespace() && !line.contains("  ") &&
                                        !OpenSourceNotices.LIST_ITEM.containsMatchIn(line)
                                }) {
                                // For example, the lines "alpha beta" and "gamma" become "alpha
                                // beta gamma", with each line passed through the transform first.
                                lines.joinToString(" ",
                                    transform = PinChooserLambda0(15.toByte()) as (String) -> CharSequence)
                            } else {
                                // Paragraphs kept as they are lose only leading newlines, so their
                                // indentation stays.
                                paragraph.trimStart('\n')
                            }
                        }
                    LicenceTextUi(title, paragraphs)
                }
                LicenceDetailUi(false, component.name, facts.map { LicenceFactUi(it.first, it.second) }, sections, null)
            }
            // Loads the user's shop for the profile page.
            5 -> {
                val model = captured as ProfilePageViewModel
                val shop = model.shop
                // A null market and any failure both store null, the same value as having no shop.
                shop.value = runCatching { (model.market as PhoneMarket?)?.shop() as ShopInfo? }.getOrNull()
                Unit
            }
            // Follows order changes for the services home screen; never returns.
            6 -> {
                val scope = argument as CoroutineScope
                val orders = owner as PhoneOrders
                val model = captured as ServicesHomeViewModel
                // Each change is handed to a collector built from the scope, the view model and
                // the orders.
                orders.changes.collect(`ConversationViewModel$5$1$1`(scope, model, orders))
            }
            // Opens shop setup when the user has no shop yet.
            7 -> {
                val market = receiver as PhoneMarket
                // shop() is called once, and its result both sets the flag and decides navigation.
                val hasShop = market.shop() != null
                (captured as MutableState<Boolean>).value = hasShop
                // Navigation happens only when there is no shop. When a shop exists, the flag is
                // simply set to true.
                if (!hasShop) {
                    (owner as NavHostController).navigate("services/shop",
                        PinChooserLambda0(23.toByte()) as NavOptionsBuilder.() -> Unit)
                }
                Unit
            }
            // Checks whether recovery is possible with the current keys.
            8 -> {
                val scope = argument as ProduceStateScope<Any?>
                // captured is a provider called at run time, so the keys present at that moment
                // are the ones checked.
                val keys = (captured as () -> Any?).invoke() as KeyringPhoneKeys?
                scope.value = if (keys != null) {
                    withContext(Dispatchers.IO,
                        `SpiritAppKt$spiritRecoveryHere$2`(keys, null, 0.toByte()) as suspend CoroutineScope.() -> Any?)
                } else {
                    false
                }
                Unit
            }
            // Loads a thumbnail and records when the first one arrived.
            9 -> {
                val key = argument as String
                val loaded = (owner as suspend (String) -> Any?).invoke(key)
                val timeline = captured as LoadTimeline?
                if (loaded as Boolean && timeline != null && timeline.firstThumb == null) {
                    timeline.firstThumb = (timeline.clock.invoke() as Number).toLong() - timeline.start
                }
                // The loader's own result is returned unchanged.
                loaded
            }
            // Checks the entered verification code.
            10 -> {
                val model = receiver as VerifyViewModel
                val setup = model.setup
                val phoneNumber = owner as String
                val code = (captured as CodeUiState).code
                // The check runs in setup.work's context, and the kind of result decides which
                // state changes.
                val result = withContext(setup.work) { setup.redeemTicket(phoneNumber, code) }
                when (result) {
                    is TicketResult.Ready -> {
                        // On success the ticket is kept, the verification id is dropped, both
                        // forms are reset and the step moves to Done.
                        model.ticket = result.ticket
                        model.verificationId = null
                        model.phone.value = PhoneNumberUiState()
                        model.code.value = CodeUiState()
                        model.step.value = VerifyViewModel.Step.Done
                    }
                    is TicketResult.WrongCode -> model.code.update { state ->
                        val attemptsLeft = result.attemptsLeft
                        // Zero or fewer attempts ask for a new code. Otherwise the count is shown:
                        // 1 gives "1 try left" and 2 gives "2 tries left".
                        if (attemptsLeft <= 0) {
                            state.copy(code = "", checking = false,
                                error = "That code isn't right. Please send a new one.", needsNewCode = true)
                        } else {
                            state.copy(code = "", checking = false,
                                error = "That code isn't right. " + attemptsLeft + " " + (if (attemptsLeft == 1) "try" else "tries") +
                                    " left.")
                        }
                    }
                    TicketResult.Expired -> model.code.update { state ->
                        state.copy(code = "", checking = false, error = "That code has expired. Please send a new one.", needsNewCode = true)
                    }
                    is TicketResult.Failed -> model.code.update { state ->
                        state.copy(checking = false, error = result.message)
                    }
                }
                Unit
            }
            // Ticks an elapsed-time counter every 250 ms while running.
            11 -> {
                val running = receiver as MutableState<Boolean>
                val elapsed = captured as MutableLongState
                val startedAt = owner as MutableLongState
                // The loop ends only once running turns false, and it notices this at most 250 ms
                // late.
                while (running.value) {
                    // elapsedRealtime keeps counting during deep sleep and ignores wall-clock
                    // changes, so the counter stays steady.
                    elapsed.longValue = SystemClock.elapsedRealtime() - startedAt.longValue
                    delay(250L)
                }
                Unit
            }
            // Looks up a contact's username.
            12 -> {
                val contactId = argument as String
                val messenger = captured as Messenger
                runCatching {
                    // Every lookup fetches all chats and searches them in order. Any failure gives
                    // null, just like a missing contact.
                    val contacts = messenger.chats()
                    contacts.firstOrNull { it.contactId == contactId }?.username
                }.getOrNull()
            }
            // Reports scrolling of the gallery grid.
            13 -> {
                val state = receiver as LazyGridState
                val map = owner as LinkedHashMap<*, *>
                // snapshotFlow re-reads the grid state and the map on each snapshot change and
                // emits when the computed value changes.
                val flow = snapshotFlow(`Regex$$ExternalSyntheticLambda0`(state, map, 9.toByte()) as () -> Any?)
                val actions = captured as GalleryActions
                // Each emitted value goes to a collector built from the gallery actions.
                flow.collect(`WalletViewModel$1$1`(actions, 22.toByte()) as FlowCollector<Any?>)
                Unit
            }
            // Stores a value in the preferences.
            14 -> {
                val dataStore = (receiver as JavaDataStorage).dataStore
                val key = owner as Preferences.Key<*>
                // A null value is passed to the edit unchanged.
                val value = captured as Long?
                val edit = `Variant$routes$4$1$1`(key, value, null, 16.toByte())
                // The edit runs inside updateData, so the data store applies it as one atomic
                // write.
                dataStore.updateData(`PreferencesKt$edit$2`(edit, null, 0.toByte()))
            }
            // Sends one element and reports a failed send as a closed channel.
            15 -> {
                val channel = owner as SendChannel<Any?>
                // Any throwable from send, including CancellationException, becomes a Closed
                // result carrying it. A normal send gives a successful result.
                val result = runCatching { channel.send(captured) }
                if (result.isFailure) {
                    ChannelResult<Unit>(ChannelResult.Closed(result.exceptionOrNull()))
                } else {
                    ChannelResult<Unit>(Unit)
                }
            }
            // Collects a channel flow through a producer coroutine.
            else -> {
                val scope = argument as CoroutineScope
                val collector = owner as FlowCollector<Any?>
                val flow = captured as ChannelFlow<Any?>
                // an optional channel (-3) falls back to the buffered default (-2)
                val capacity = if (flow.capacity == -3) -2 else flow.capacity
                // block produces the flow's values into the producer's channel.
                val block = `JavaDataStorage$getSync$1`(flow, null, 3.toByte())
                val channel = Channel<Any?>(capacity, flow.onBufferOverflow)
                // The producer's context combines the collecting scope with the flow's own
                // context.
                val coroutine = ProducerCoroutine(scope.newCoroutineContext(flow.context), channel)
                // ATOMIC start runs the producer body even if the scope is cancelled before it
                // begins.
                coroutine.start(CoroutineStart.ATOMIC, coroutine, block as suspend ProducerScope<Any?>.() -> Unit)
                // emitAll receives from the producer's channel until it closes, forwarding each
                // value to the collector.
                collector.emitAll(coroutine)
                Unit
            }
        }
    }
}
