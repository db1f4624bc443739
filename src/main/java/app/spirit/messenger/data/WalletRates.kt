/*
 * The purchase limits the Buy screen offers: preset amounts, the smallest and largest amount (minor
 * units) and the payment methods.
 */
package app.spirit.messenger.data

data class WalletRates(
    val presetMinor: List<Long>,
    val minMinor: Long,
    val capMinor: Long,
    val methods: List<String>,
)
