/*
 * The chat list's name for the chat-lock manager.
 */
package app.spirit.messenger.data

typealias ChatLock = androidx.compose.ui.node.NodeChain
