package app.spirit.ui.screens.profile

/** The add-to-gallery screen's callbacks, named as the gallery route passes them. */
class AddGalleryActions(
    val onBack: () -> Unit,
    val onPick: () -> Unit,
    val onPickPhoto: () -> Unit,
    val onRecord: () -> Unit,
    val onRemoveSelected: (String) -> Unit,
    val onVisibility: (GalleryVisibilityUi) -> Unit,
    val onCaption: (String) -> Unit,
    val onProtected: (Boolean) -> Unit,
    val onViewSeconds: (Int) -> Unit,
    val onAllowDownload: (Boolean) -> Unit,
    val onSubmit: () -> Unit,
)

/** The edit-profile screen's callbacks: leave, each field and its audience, the cover, the shop line, save. */
class EditProfileActions(
    val onBack: () -> Unit,
    val onDisplayName: (String) -> Unit,
    val onNameVisibility: (GalleryVisibilityUi) -> Unit,
    val onBio: (String) -> Unit,
    val onBioVisibility: (GalleryVisibilityUi) -> Unit,
    val onCover: () -> Unit,
    val onCoverVisibility: (GalleryVisibilityUi) -> Unit,
    val onShowShop: (Boolean) -> Unit,
    val onSave: () -> Unit,
)

/** A contact's public gallery block: open the whole gallery, one tile, or the shop. */
class ContactGalleryActions(
    val onOpenGallery: () -> Unit,
    val onOpenTile: (GalleryTileUi) -> Unit,
    val onOpenShop: () -> Unit,
)

/** The gallery viewer's callbacks: leave, ask to remove, answer that question, edit an own item, save someone else's. */
class GalleryViewerActions(
    val onBack: () -> Unit,
    val onRemove: () -> Unit,
    val onRemoveConfirmed: () -> Unit,
    val onRemoveDismissed: () -> Unit,
    val onEdit: () -> Unit,
    val onSave: () -> Unit,
)

/** The open-source licence list: loading, its rows, or why it could not be read. */
data class OpenSourceLicencesUi(
    val loading: Boolean = true,
    val rows: List<LicenceRowUi> = emptyList(),
    val error: String? = null,
) {
    companion object
}
