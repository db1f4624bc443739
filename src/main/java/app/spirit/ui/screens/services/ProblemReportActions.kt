package app.spirit.ui.screens.services

/**
 * The problem-report sheet's callbacks: close (also "Done" once sent), pick a reason, tick an
 * order-chat message by id, edit the statement, attach a file, and send the report.
 */
class ProblemReportActions(
    val onClose: () -> Unit,
    val onReason: (String) -> Unit,
    val onToggleMessage: (String) -> Unit,
    val onStatement: (String) -> Unit,
    val onAttach: () -> Unit,
    val onSend: () -> Unit,
)
