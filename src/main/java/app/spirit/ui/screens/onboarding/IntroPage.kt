/*
 * Holds one intro pane: a diagram made of segments, a title and body text.
 */
package app.spirit.ui.screens.onboarding

data class IntroPage(
    /** The diagram shown above the text. */
    val icon: List<app.relay.ui.DiagramSegment>,
    val title: String,
    /** The body of the pane. */
    val body: String,
)
