/*
 * ExceptionsHub is compiled in app.spirit.hubs: the Android test host loads every class of the
 * kotlin packages outside its sandbox, where the hub's Compose and Android calls can't link. The
 * alias keeps the name its callers import.
 */
package kotlin

typealias ExceptionsHub = app.spirit.hubs.ExceptionsHub
