/*
 * Forwards to the profile view model's own notification refresh.
 */
package app.spirit.messenger.ui

internal fun runRefreshNotifications(vm: ProfileViewModel) {
    vm.refreshNotifications()
}
