package app.spirit.ui.screens.spiritmode

/**
 * State of the Spirit Mode privacy cards: a status label, the
 * protect-by-default switch and a fixed line describing the defaults.
 */
data class SpiritPrivacyCardsUi(
    val spiritStatus: String,
    val protectByDefault: Boolean = false,
    /** Fixed, not a question: "1 viewer · 10 sec · View once". */
    val defaultsLine: String = listOf("1 viewer", "10 sec", "View once").joinToString(" · "),
    val recoveryNeeded: Boolean = false,
)
