/*
 * Compose routes and helpers for adding to and showing a gallery. AddRoute connects the video and
 * photo pickers, the in-app recorder and the camera permission request to AddGalleryViewModel. It
 * shows the trim screen instead of the add screen while a trim is pending, and pops the back stack
 * once the model reports done. The helpers load an owner's items and build thumbnail cache keys as
 * owner prefix plus "/" plus item id. showTile decodes a thumbnail into GalleryThumbs under that
 * key, and tileOf reads it back, so a tile only has a picture after showTile has stored one.
 */
package app.spirit.messenger.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import android.net.Uri
import app.spirit.calls.`WebRtcAudioEngine$$ExternalSyntheticLambda6`
import app.spirit.identity.GalleryKind
import app.spirit.messenger.data.GalleryItemView
import app.spirit.messenger.data.GalleryOwner
import app.spirit.messenger.data.PhoneGallery
import app.spirit.messenger.data.thumb
import kotlinx.atomicfu.PerfContent
import androidx.compose.ui.graphics.AndroidImageBitmap
import app.spirit.ui.screens.profile.AddGalleryActions
import app.spirit.ui.screens.profile.AddToGalleryScreen
import app.spirit.ui.screens.profile.GalleryTileUi
import app.spirit.ui.screens.profile.TrimActions
import app.spirit.ui.screens.profile.VideoTrimScreen
import app.spirit.ui.screens.profile.galleryDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.File

/**
 * Scope for background gallery work on the Default dispatcher. SupervisorJob: one failed
 * child never cancels the scope.
 */
val galleryScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/**
 * Add to a gallery: pick a video or a photo, or record a clip in the app, then set the
 * view seconds, download switch, visibility, protection and caption. File work is staged
 * by AddGalleryViewModel; this layer only routes the system pickers.
 */
@Composable
fun AddRoute(controller: NavHostController, gallery: PhoneGallery, galleryId: String?, back: () -> Unit) {
    val ctx = LocalContext.current

    // The key gives each gallery id its own view model instance, and "new" is used when there is
    // no id. The model gets the application context rather than the composable's context.
    val model: AddGalleryViewModel = viewModel(key = "gallery-add-${galleryId ?: "new"}") {
        AddGalleryViewModel(gallery = gallery, ctx = ctx.applicationContext, galleryId = galleryId)
    }

    val state by model.state.collectAsState()
    val trim by model.trim.collectAsState()

    // Closes the flow once the view model reports it is done.
    val closed by model.done.collectAsState()
    // The effect restarts only when closed changes, so the back stack is popped once, when it
    // becomes true.
    LaunchedEffect(closed) { if (closed) controller.popBackStack() }

    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { model.onVideoPicked(it) }
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { model.onPhotoPicked(it) }

    // The recorded clip is written to the app cache.
    val recorded = remember { File(File(ctx.cacheDir, "gallery-capture").apply { mkdirs() }, "recording.mp4") }

    // The callback hands the model the same cache file that was passed to the recorder. The
    // launcher's result value is not passed on.
    val record = rememberLauncherForActivityResult(RecordVideo()) { model.onRecorded(recorded, ctx) }
    // Recording starts once the camera permission has been granted (ChatRouteLambda21 8): back() is
    // called before every launch, and the camera app gets the file's .gallerycapture content Uri.
    // A denied permission launches nothing.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), ChatRouteLambda21(back, record, ctx, recorded, 8) as (Boolean) -> Unit)

    // Copying the delegated state into a local val lets the null check smart-cast it.
    val trimValue = trim
    // While a trim is in progress, the trim screen replaces the add screen. The return keeps
    // AddToGalleryScreen from composing in the same pass.
    if (trimValue != null) {
        // Back cancels the trim.
        BackHandler(onBack = model::onTrimCancel)
        VideoTrimScreen(ui = trimValue, actions = TrimActions(model::onTrimStart, model::onTrimCancel, model::onTrimDone, 0))
        return
    }

    AddToGalleryScreen(ui = state, actions = AddGalleryActions(
        onBack = { controller.popBackStack() },
        onPick = {
            back()
            pickVideo.launch(PickVisualMediaRequest(PickVisualMedia.VideoOnly))
        },
        onPickPhoto = {
            back()
            pickPhoto.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
        },
        // With the camera permission, the same capture at once; else the permission is asked for.
        onRecord = `WebRtcAudioEngine$$ExternalSyntheticLambda6`(ctx, back, record, recorded, cameraPermission, 4),
        onRemoveSelected = model::onRemoveSelected,
        onVisibility = model::onVisibility,
        onCaption = model::onCaption,
        onProtected = model::onProtected,
        onViewSeconds = model::onViewSeconds,
        onAllowDownload = model::onAllowDownload,
        onSubmit = model::onSubmit,
    ))
}

/**
 * Plays a gallery video from its bytes through SecureVideoSurface.
 */
@Composable
fun GalleryVideoPlayer(bytes: ByteArray, modifier: Modifier) {
    SecureVideoSurface(bytes = bytes, mark = "gallery_video", modifier = modifier)
}


// Perf markers: whether the grid has tiles, and whether every tile carries its thumbnail.
@Composable fun PerfGrid(tiles: List<GalleryTileUi>) {
    PerfContent("tiles", tiles.isNotEmpty())
    // The tiles.isNotEmpty() check is needed because all() is true on an empty list. Without it,
    // an empty grid would be reported as having every thumbnail.
    PerfContent("thumbs", tiles.isNotEmpty() && tiles.all { it.thumb != null })
}

/** The items of the owner's gallery: a public profile, a contact, or the own gallery. */
suspend fun itemsOf(gallery: PhoneGallery, owner: GalleryOwner): List<GalleryItemView> {
    // A profile id takes precedence over a contact id, and having neither means the own gallery.
    // An unknown profile or contact gallery gives an empty list instead of null.
    val profileId = owner.profileId
    if (profileId != null) {
        return gallery.checkedPublicProfile(profileId)?.items ?: emptyList()
    }
    val contactId = owner.contactId ?: return gallery.own().items
    return gallery.contactGallery(contactId)?.items ?: emptyList()
}

/** Thumbnail cache key prefix for an owner. */
fun ownerKey(owner: GalleryOwner): String {
    val profileId = owner.profileId
    // Examples: profile id 42 gives "pub-42", contact id c7 gives "c7", and an owner with neither
    // gives "me".
    if (profileId != null) return "pub-$profileId"
    return owner.contactId ?: "me"
}

/**
 * Makes sure the tile's thumbnail is decoded into the cache; [onLoaded] runs when a new one
 * was decoded. False only when no thumbnail could be fetched.
 */
suspend fun showTile(gallery: PhoneGallery, owner: GalleryOwner, view: GalleryItemView?, onLoaded: () -> Unit): Boolean {
    // A null item, a protected item and an already cached thumbnail all count as success without
    // any fetch. A failed decode also returns true, but without calling onLoaded.
    if (view == null) return true
    val id = view.id
    if (view.isProtected()) return true
    val key = ownerKey(owner) + "/" + id
    if (GalleryThumbs.get(key) != null) return true
    // The item's own thumb is used first, and gallery.add is called only when it is null. If both
    // are null, the function returns false.
    val thumb = view.thumb ?: gallery.thumb(owner, id) ?: return false
    GalleryThumbs.decode(key, thumb) ?: return true
    onLoaded()
    return true
}

/** The grid tile for a gallery item; protected items show no thumbnail. */
fun tileOf(owner: GalleryOwner, view: GalleryItemView): GalleryTileUi {
    val id = view.id
    val video = view.kind == GalleryKind.Video
    // The duration is formatted only for videos, and photos get null.
    val duration = if (video) galleryDuration(view.durationMs) else null
    val isProtected = view.isProtected()
    val isPublic = view.public_
    // This uses the same key as showTile, for example "pub-42/abc". Protected items never look up
    // the cache, so their tile thumb is always null.
    val thumb = if (!view.isProtected()) GalleryThumbs.get(ownerKey(owner) + "/" + view.id) else null
    return GalleryTileUi(id, video, duration, isProtected, isPublic, thumb as AndroidImageBitmap?)
}
