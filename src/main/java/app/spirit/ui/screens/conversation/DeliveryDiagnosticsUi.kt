/*
 * Holds delivery diagnostics for display, starting as loading with no sections.
 */
package app.spirit.ui.screens.conversation

data class DeliveryDiagnosticsUi(
    val loading: Boolean = true,
    val sections: List<DiagnosticsSectionUi> = emptyList(),
)
