/*
 * The backup state the Spirit Mode set-up checks before it starts: the messenger's BackupStatus.
 */
package app.spirit.messenger.ui

typealias SpiritBackupStatus = app.spirit.messenger.data.BackupStatus
