/*
 * Holds one intro pane: an icon's paths, a title and body text.
 */
package app.spirit.ui.screens.onboarding

data class IntroPage(
    /** The icon shown above the text. */
    val icon: List<String>,
    val title: String,
    /** The body of the pane. */
    val body: String,
)
