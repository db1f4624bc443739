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

/** The category-request form's callbacks: leave, each field, and send. */
class CategoryRequestActions(
    val onBack: () -> Unit,
    val onName: (String) -> Unit,
    val onDescription: (String) -> Unit,
    val onExpected: (String) -> Unit,
    val onReason: (String) -> Unit,
    val onSend: () -> Unit,
)

/** The shop set-up form's callbacks: leave, each field, and create the shop. */
class ShopSetupActions(
    val onBack: () -> Unit,
    val onHandle: (String) -> Unit,
    val onName: (String) -> Unit,
    val onBio: (String) -> Unit,
    val onCreate: () -> Unit,
)
