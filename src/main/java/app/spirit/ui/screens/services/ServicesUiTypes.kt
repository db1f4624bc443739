package app.spirit.ui.screens.services

/** The order of the market's results; [short] is the label on the sort control. */
enum class MarketSort(val short: String) { Newest("Newest"), Oldest("Oldest"), Price("Lowest price") }

/** The listing editor's steps, in order. */
enum class EditorStep { Details, Pricing, Publish }
