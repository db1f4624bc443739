/*
 * Test tags the kit puts on nodes that tests and the start look up.
 */
package app.spirit.ui.components

object UiTestTags {
    const val ConfirmOverlayTitle = "SpiritConfirmOverlayTitle"
}
