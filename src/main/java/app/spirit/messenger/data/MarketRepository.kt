/*
 * Returns the phone market policy as a Result; refetch defaults to false.
 */
package app.spirit.messenger.data

internal interface MarketRepository {
    suspend fun policy(refetch: Boolean = false): Result<PhoneMarketPolicy>
}
