/*
 * The wallet as a backup carries it: every held voucher and the operations still in flight.
 */
package app.spirit.identity

class BackupWallet(val vouchers: List<WalletBook.Held>, val ops: List<WalletBook.Op>)
