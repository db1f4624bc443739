package app.spirit.ui.screens.services

/** The order of the market's results; [short] is the label on the sort control. */
enum class MarketSort(val short: String, val label: String) { Newest("Newest", "Newest first"), Oldest("Oldest", "Oldest first"), Price("Lowest price", "Lowest price first") }

/** The listing editor's steps, in order. */
enum class EditorStep(val label: String) { Details("Details"), Pricing("Price"), Publish("Publish") }
