/*
 * What the hosting activity offers the notification settings: asking for the notification
 * permission once the account has chats.
 */
package app.spirit.messenger.data

interface NotificationControls {
    suspend fun maybeAskForNotifications(messenger: Messenger)
}
