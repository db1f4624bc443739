package app.spirit.ui.screens.services

/** The expanded view of one order, including the actions available for
 *  taking the next step. */
data class OrderDetailUi(
    val loading: Boolean = true,
    /** the purchased item's title */
    val title: String = "",
    val alias: String = "",
    val isEnquiry: Boolean = false,
    val seller: Boolean = false,
    /** the agreed price */
    val price: String = "",
    val status: String? = null,
    val facts: List<Pair<String, String>> = emptyList(),
    val actions: List<OrderActionUi> = emptyList(),
    val lines: List<OrderLineUi> = emptyList(),
    val canChat: Boolean = false,
    val chatNote: String? = null,
    /** the unsent reply */
    val draft: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    /** the PIN being entered, plus the error shown for a wrong PIN */
    val pin: String? = null,
    val pinError: String? = null,
    /** the action whose confirm sheet is open */
    val confirming: OrderActionUi? = null,
    /** dispute case id, if any */
    val case: String? = null,
    /** whether a problem may be reported on this order */
    val canReport: Boolean = false,
    val canAddEvidence: Boolean = false,
    val evidenceNote: String? = "",
    val problem: ProblemReportUi? = null,
    /** which review box is open; null = none */
    val reviewAction: String? = null,
    val review: ReviewWriteUi? = null,
    val deliver: DeliverUi? = null,
)
