/*
 * Returns the phone market policy; refetch defaults to false.
 */
package app.spirit.messenger.data

import app.spirit.identity.MarketPolicy

interface MarketRepository {
    suspend fun policy(refetch: Boolean = false): MarketPolicy
}
