/*
 * The receiver of published page-load timings (LoadTimeline.sink holds one; R8 named its type after
 * a PinChooser lambda). GalleryThumbs sets it; PinChooserLambda0's id 9 is the logging body.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.`LoadTimeline$Timing`

@Suppress("ClassName")
fun interface `PinChooser$$ExternalSyntheticLambda0` {
    /** Takes one finished page-load timing. */
    fun invoke(timing: `LoadTimeline$Timing`)
}
