/*
 * Holds the full state of a multi-step listing editor as one immutable value, and as a data class
 * it gets value equality and copy for producing updated snapshots.
 */
package app.spirit.ui.screens.services

import androidx.compose.ui.graphics.ImageBitmap

import androidx.compose.ui.graphics.AndroidImageBitmap

/**
 * Price and days stay raw strings, so parsing happens elsewhere; titleMax, descriptionMax and
 * maxPhotos carry limits that nothing here enforces.
 */
data class ListingEditorUi(
    val step: EditorStep,
    val editing: Boolean,
    val title: String,
    val categoryId: String?,
    val categories: List<CategoryOptionUi>,
    val choosingCategory: Boolean,
    val description: String,
    val photos: List<ImageBitmap?>,
    val maxPhotos: Int,
    val inPerson: Boolean,
    val areaId: String?,
    val areas: List<AreaOptionUi>,
    val choosingArea: Boolean,
    val radiusKm: Int?,
    val radii: List<Int>,
    val price: String,
    val days: String,
    val acknowledged: Boolean,
    val busy: Boolean,
    val submitted: Boolean,
    val error: String?,
    val fieldError: String?,
    val titleMax: Int,
    val descriptionMax: Int,
    // Video attachment; [videoThumb] is its preview frame.
    val videoThumb: AndroidImageBitmap?,
    val videoLabel: String?,
    val videoBusy: Boolean,
    /** The selling rules' disclaimer is open. */
    val disclaimerOpen: Boolean = false,
    /** The chooser between camera and library for a photo or video is open. */
    val sourceOpen: Boolean = false,
)
