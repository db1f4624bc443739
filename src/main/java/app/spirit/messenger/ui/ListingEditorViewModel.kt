/*
 * Drives a three-step editor for a marketplace listing, keeping all screen state in one
 * MutableStateFlow that the UI reads. On creation it fetches the market policy and turns it into
 * category, area and limit options. For an existing listing it then fills in the fields and loads
 * the photo thumbnails one by one. check validates the Details and Pricing steps against the
 * policy limits, and onBack either closes an open chooser or steps backwards. onSubmit saves the
 * row, uploads any pending media, saves again with the new ids and then submits. The photos list,
 * video, newVideo and rowVersion are shared by the load and submit paths, so each save and the
 * submit use the version returned by the latest save.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.identity.ListingDraft
import app.spirit.identity.ListingVideo
import app.spirit.identity.MarketPolicy
import app.spirit.messenger.data.GalleryMedia
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.data.saveListing
import app.spirit.messenger.data.submit
import app.spirit.messenger.data.uploadShopPhoto
import app.spirit.messenger.data.uploadVideo
import app.spirit.ui.screens.services.ghs
import app.spirit.messenger.data.UserFacingException
import app.spirit.ui.screens.profile.galleryDuration
import app.spirit.ui.screens.services.AreaOptionUi
import app.spirit.ui.screens.services.CategoryOptionUi
import app.spirit.ui.screens.services.EditorStep
import app.spirit.ui.screens.services.ListingEditorUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/* Spirit Services: the listing editor, details → pricing → publish. It loads the market policy,
   prefills an existing listing when one is given, and saves and submits the draft. */
class ListingEditorViewModel(
    private val market: PhoneMarket,
    private val listingId: String?
) : ViewModel() {
    internal val work = Dispatchers.Default
    internal val scope = viewModelScope
    /**
     * Built positionally, so the argument order must follow the ListingEditorUi constructor; it
     * starts on the Details step and is filled in by init once the policy arrives.
     */
    val state = MutableStateFlow(
        ListingEditorUi(
            EditorStep.Details, listingId != null, "", null, emptyList(), false, "", emptyList(), 6, false,
            null, emptyList(), false, null, emptyList(), "", "", false, false, false, null, null, 80, 2000,
            null, null, false
        )
    )
    /** The market policy: limits, categories, areas and sequence; null until it has loaded. */
    private var policy: MarketPolicy? = null
    /** The edited listing's row version. */
    private var rowVersion: Long? = null
    /** The listing's id once a save has answered with one, else the id the editor opened with. */
    private var savedListingId: String? = listingId
    /** Photos as (uploaded media id, picked bytes not yet uploaded). */
    internal val photos = mutableListOf<Pair<String?, ByteArray?>>()
    /**
     * The video already on the listing, kept so that a save without a new clip still references
     * it; onSubmit replaces it once a newly picked clip is uploaded.
     */
    internal var video: ListingVideo? = null
    /** A freshly picked video waiting to be published (bytes + JPEG thumbnail live here). */
    internal var newVideo: GalleryMedia? = null

    init {
        // One coroutine loads the policy and then the listing, so any exception at either stage
        // ends the whole load and lands in the catch below.
        scope.launch {
            try {
                val pol = market.policy(true)
                policy = pol
                state.update {
                    it.copy(
                        categories = pol.categories.filter { c ->
                            val parent = c.parent
                            // A child category is offered only when its parent also resolves in
                            // the policy; top-level categories, with no parent, always pass.
                            parent == null || pol.category(parent) != null
                        }.map { c ->
                            // Categories closed to new listings always explain why.
                            val note = when {
                                // An open category shows its policy message, or no note at all
                                // when that message is blank, for example a message of only
                                // spaces.
                                c.newListings -> c.policyMessage.takeUnless { m -> m.isBlank() }
                                c.state == "RESTRICTED" -> "Not yet available: verification required later"
                                c.policyMessage.isBlank() -> "Not available right now"
                                else -> c.policyMessage
                            }
                            // The last argument is the category's newListings flag, which check
                            // also requires before the details step may proceed.
                            CategoryOptionUi(c.id, c.name, c.newListings, note)
                        },
                        areas = pol.areas.map { a -> AreaOptionUi(a.id, a.name) },
                        radii = pol.radiiKm,
                        maxPhotos = pol.limits.maxPhotos,
                        titleMax = pol.limits.titleMax,
                        descriptionMax = pol.limits.descriptionMax,
                    )
                }
                if (listingId != null) {
                    // Editing an existing row: load its current content (pending, else live).
                    val mine = market.myShop()
                    // If the listing isn't in the user's shop, or has neither pending nor live
                    // content, the load stops quietly and leaves the state the policy filled in.
                    val row = mine.listings.firstOrNull { it.id == listingId } ?: return@launch
                    // Kept for the first save in onSubmit, which passes it along with the listing
                    // id.
                    rowVersion = row.rowVersion
                    val content = row.pending ?: row.live ?: return@launch
                    val p = content.price
                    // Keep the old media ids so an edit that adds nothing doesn't drop them.
                    photos += content.media.map { it to null }
                    // Keep the listing's video and show its duration.
                    val clip = content.video
                    video = clip
                    if (clip != null) {
                        state.update { it.copy(videoLabel = galleryDuration(clip.durationMs)) }
                    }
                    state.update {
                        // The price is in hundredths: p = 12345 gives "123.45", p = 5000 gives
                        // "50.00" and then "50", and p = 5050 stays "50.50". Photos get one null
                        // slot per media id so that thumbnails can fill in by index.
                        it.copy(
                            title = content.title,
                            categoryId = content.category,
                            description = content.description,
                            inPerson = content.deliveryType == "in_person",
                            areaId = content.area,
                            radiusKm = content.radiusKm,
                            price = "%d.%02d".format(p / 100, p % 100).removeSuffix(".00"),
                            days = content.deliveryDays.toString(),
                            photos = content.media.map { null },
                        )
                    }
                    // Load the existing photos for the thumbnails, one at a time.
                    content.media.forEachIndexed { i, id ->
                        val bmp = runCatching {
                            // A failed fetch becomes null for that slot instead of stopping the
                            // load of the remaining photos.
                            withContext(Dispatchers.Default) {
                                market.photoBitmap(id)
                            }
                        }.getOrNull()
                        // Only slot i changes, so thumbnails appear in order as each fetch
                        // finishes.
                        state.update { st ->
                            st.copy(photos = st.photos.mapIndexed { j, b -> if (j == i) bmp else b })
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure of the policy fetch, the shop fetch or the prefill shows up as the
                // state's error text.
                state.update { it.copy(error = e.marketMessage()) }
            }
        }
    }

    /** The step's problem as a message, or null when it may proceed. */
    fun check(step: EditorStep): String? {
        val s = state.value
        // Until the policy has loaded, every step fails with this message, including Publish.
        val pol = policy ?: return "Spirit Services is updating. Please try again in a little while."
        val lim = pol.limits
        val priceMax = lim.priceMax
        val priceMin = lim.priceMin
        val deliveryDaysMax = lim.deliveryDaysMax
        val title = s.title
        val desc = s.description
        return when (step) {
            // The details step: title, category, description and area.
            EditorStep.Details -> {
                // A category id the policy doesn't know resolves to null and is treated as no
                // choice.
                val cat = s.categoryId?.let { pol.category(it) }
                when {
                    // Lengths are counted after trimming, so surrounding spaces count toward
                    // neither limit.
                    title.trim().length < lim.titleMin ->
                        "Please give the listing a title of at least ${lim.titleMin} characters."
                    title.trim().length > lim.titleMax ->
                        "The title is too long (at most ${lim.titleMax} characters)."
                    // Only a category open to new listings may be chosen.
                    cat == null || !cat.newListings ->
                        "Please choose a service category."
                    desc.trim().length < lim.descriptionMin ->
                        "Please describe the service in at least ${lim.descriptionMin} characters."
                    desc.trim().length > lim.descriptionMax ->
                        "The description is too long (at most ${lim.descriptionMax} characters)."
                    // An area is required only for in-person listings.
                    s.inPerson && s.areaId == null -> "Please choose the town or area where you work."
                    else -> null
                }
            }
            // The pricing step: the price and the delivery time.
            EditorStep.Pricing -> {
                // A price that doesn't parse becomes null and fails the first branch below.
                val price = pesewas(s.price)
                val days = s.days.toIntOrNull()
                // The chosen category's own price band.
                val cat = s.categoryId?.let { pol.category(it) }
                val catMin = cat?.minPrice
                val catMax = cat?.maxPrice
                when {
                    // The global band is checked first and then the category's own band, so a
                    // category can only narrow the range.
                    price == null || price < priceMin || price > priceMax ->
                        "Please give a price between ${priceMin.ghs()} and ${priceMax.ghs()}."
                    catMin != null && price < catMin ->
                        "The lowest price in this category is ${catMin.ghs()}."
                    catMax != null && price > catMax ->
                        "The highest price in this category is ${catMax.ghs()}."
                    // With deliveryDaysMax = 30, "1" through "30" pass, while "0", "31" or "abc"
                    // fail.
                    days == null || days !in 1..deliveryDaysMax ->
                        "Please give a delivery time between 1 and $deliveryDaysMax days."
                    else -> null
                }
            }
            // The publish step has nothing to check.
            EditorStep.Publish -> null
        }
    }

    companion object {
        /** The price field as pesewas, or null when it isn't a plain GHS amount. */
        fun pesewas(value: String): Long? {
            // Accepts one to nine whole digits and an optional one or two decimal digits; a comma,
            // a sign or three decimals give null.
            val m = Regex("""^(\d{1,9})(?:\.(\d{1,2}))?$""").matchEntire(value.trim()) ?: return null
            val whole = m.groupValues[1].toLong() * 100
            // "12.5" gives whole = 1200 and "5" padded to "50", a total of 1250; "12" has an empty
            // group that pads to "00", a total of 1200.
            val cents = m.groupValues[2].padEnd(2, '0').ifEmpty { "00" }.toLong()
            return whole + cents
        }
    }

    /** Android back on the draft editor. Returns true when the back gesture is consumed here. */
    fun onBack(): Boolean {
        val s = state.value
        // A picker open: close it first.
        if (s.choosingCategory || s.choosingArea) {
            // Closing a chooser consumes the back press without changing the step.
            onCloseChooser()
            return true
        }
        // On the first step or once submitted, back isn't consumed here.
        if (s.step == EditorStep.Details || s.submitted) return false
        // Off Publish backs to Pricing, off Pricing to Details.
        state.update {
            // fieldError is cleared so that a message from the later step doesn't linger on the
            // earlier one.
            it.copy(
                step = if (s.step == EditorStep.Publish) EditorStep.Pricing else EditorStep.Details,
                fieldError = null,
            )
        }
        return true
    }

    fun onCloseChooser() = state.update {
        it.copy(
            choosingCategory = false,
            choosingArea = false,
        )
    }

    fun onSubmit() {
        // The state is read once, before launching, so edits made while the submit runs are not
        // included.
        val s = state.value
        scope.launch {
            val inPerson = s.inPerson
            try {
                // A fresh policy; its sequence goes with the submit.
                val pol = market.policy(true)
                policy = pol
                // Needs a chosen category, a price that parses and a whole number of days, as
                // check enforces; otherwise the exception is caught below. The area and radius are
                // sent only for in-person listings, and the media and video are filled in by copy
                // at each save.
                val draft = ListingDraft(
                    title = s.title.trim(),
                    category = s.categoryId!!,
                    description = s.description.trim(),
                    price = pesewas(s.price)!!,
                    deliveryType = if (inPerson) "in_person" else "remote",
                    deliveryDays = s.days.toInt(),
                    area = s.areaId.takeIf { inPerson },
                    radiusKm = s.radiusKm.takeIf { inPerson },
                    media = emptyList(),
                    video = null,
                )
                // Save the row with the media already uploaded; the answer is its id and version.
                val saved = market.saveListing(
                    draft.copy(media = photos.mapNotNull { it.first }, video = video), savedListingId, rowVersion
                )
                // The save answers with the row's id and version; for a new listing, this first
                // save supplies the id.
                val savedId = saved.first
                var version = saved.second
                savedListingId = savedId
                rowVersion = version
                // Upload new photos and the new video, then save the row again with their ids.
                if (photos.any { it.second != null } || newVideo != null) {
                    for (i in photos.indices) {
                        // Photos that are already uploaded are skipped, and each new one is
                        // replaced by its uploaded id, so a retry after a failure doesn't upload
                        // it again.
                        val bytes = photos[i].second ?: continue
                        val id = market.uploadShopPhoto(savedId, bytes)
                        photos[i] = Pair(id, null)
                    }
                    // The video: blob, then its JPEG thumb as a photo, then referenced on the draft.
                    newVideo?.let { v ->
                        val uploaded = market.uploadVideo(savedId, v.bytes)
                        val th = v.thumbJpeg
                            ?: throw UserFacingException("That video has no picture to show. Try another.", null)
                        val tid = market.uploadShopPhoto(savedId, th)
                        // Built from the upload's two returned values and the thumbnail's photo
                        // id; clearing newVideo keeps a retry from uploading the clip twice.
                        video = ListingVideo(uploaded.second, uploaded.first, tid)
                        newVideo = null
                    }
                    val finalDraft = draft.copy(
                        media = photos.mapNotNull { it.first }, video = video
                    )
                    // The second save passes the version returned by the first, keeping the row
                    // versions in step.
                    val again = market.saveListing(finalDraft, savedId, version)
                    version = again.second
                }
                // Stored so that a later submit continues from the newest version of the row.
                rowVersion = version
                val seq = pol.sequence
                // Submit comes only after the saves, carrying the latest row version and the
                // sequence of the fresh policy.
                market.submit(savedId, version, seq)
                state.update {
                    it.copy(
                        submitted = true,
                        busy = false,
                    )
                }
            } catch (e: Exception) {
                // Any failure clears busy and shows its message, while submitted stays
                // false, so the editor stays open for another try.
                state.update { it.copy(busy = false, error = e.marketMessage()) }
            }
        }
    }
}
