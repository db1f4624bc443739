/*
 * Abstracts a suspending send of reserve items and entries under one key id.
 */
package app.spirit.identity

interface WalletEngineReserveCall {
    suspend fun send(keyId: String, items: List<Map<String, Any>>, entries: ArrayList<*>): Any?
}
