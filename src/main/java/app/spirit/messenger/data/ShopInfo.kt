/*
 * Holds a shop's id and handle as a plain value pair.
 */
package app.spirit.messenger.data

data class ShopInfo(val id: String, val handle: String)
