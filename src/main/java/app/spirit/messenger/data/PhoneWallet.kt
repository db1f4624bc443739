package app.spirit.messenger.data

import app.relay.storage.SecureDatabase
import app.spirit.identity.WalletEngine
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The wallet on top of the shared engine. Actions that move value run one at a time
 * behind a single lock; every locked action bumps [changes] when it ends.
 */
class PhoneWallet(val db: SecureDatabase, val engine: WalletEngine) {

    /**
     * Serializes every call made through locked, so only one locked action runs at a time; io does
     * not take it.
     */
    val mutex = Mutex()

    /**
     * Counter that observers can watch for changes; locked adds one after every call, including
     * calls that throw or are refused.
     */
    val changes = MutableStateFlow(0L)

    /**
     * Runs the store-open check and function through OrderRules.onStore without the wallet lock,
     * so reads such as isOn and activities can overlap a locked action.
     */
    suspend fun <T> io(function: suspend () -> T): T {
        return OrderRules.onStore({ db.db.isOpen() }, function)
    }

    /**
     * Runs [function] under the wallet lock. Afterwards, whether it succeeded or threw,
     * a backup is scheduled (if the store is open and has backup keys) and [changes] is bumped.
     */
    suspend fun <T> locked(function: suspend () -> T): T {
        // The handle is captured before locking so the finally block can check whether this same
        // database is still open before scheduling a backup.
        val sqlite = db.db
        mutex.withLock {
            try {
                return OrderRules.onStore({ db.db.isOpen() }, function)
            } finally {
                if (sqlite.isOpen()) {
                    withContext(Dispatchers.IO) {
                        if (db.db.isOpen() && db.backupKeys() != null) {
                            // The backup may run only after a random delay of 2 to 10 minutes from the
                            // first wallet change since the last upload; later changes join that wait
                            // rather than pushing it on (an upload clears it).
                            val l = SecureRandom().nextInt(480000) + 120000L
                            // The earliest backup time is stored as an epoch-millisecond string:
                            // at now 1,000,000 with a delay of 300,000 the value is "1300000".
                            if (db.setting("wallet_backup_not_before") == null) {
                                db.saveSetting("wallet_backup_not_before", (System.currentTimeMillis() + l).toString())
                            }
                            db.setBackupDirty(true)
                        }
                    }
                }
                // Runs even when function threw or the store closed, so observers always see one
                // step per locked call.
                changes.value = changes.value + 1L
            }
        }
    }

    suspend fun buy(amount: Long): Any? {
        return locked {
            engine.buy(amount)
        }
    }

    /**
     * Going through locked means even a quote schedules a backup and bumps changes.
     */
    suspend fun quote(amount: Long): Any? {
        return locked {
            engine.client.quote(amount)
        }
    }

    suspend fun isOn(): Boolean {
        return io {
            // A missing setting reads as off, which matches syncSettings storing null to switch
            // the wallet off.
            db.setting("wallet_on") == "true"
        }
    }

    /** The wallet's own history of purchases and redemptions. */
    suspend fun activities(): List<WalletEngine.Activity> {
        return io {
            // Only purchase and redemption ops are kept; extra fields that are missing or of
            // another type become null through the safe casts.
            engine.book.ops().filter {
                it.kind == "purchase" || it.kind == "redemption"
            }.map { operation ->
                val extra = WalletEngine.extraJson(operation)
                WalletEngine.Activity(
                    operation.id, operation.kind, operation.state, operation.amount,
                    extra["net"] as? Long, extra["maskedName"] as? String, operation.createdAt,
                    extra["checkoutUrl"] as? String,
                )
            }
        }
    }

    /** Pays into an order, reusing an open reserve op for the same order if there is one. */
    suspend fun payOrder(orderId: String, amount: Long, call: WalletEngine.ReserveCall) {
        locked {
            val engine = engine
            // When an open order_pay op for this order exists, its id is reused and amount is
            // ignored; otherwise a new op is started with amount.
            val id = engine.openReserveOps().firstOrNull {
                it.kind == "order_pay" && it.orderId == orderId
            }?.id ?: engine.startOrderPay(orderId, amount)
            engine.sendReserve(id, call)
        }
    }

    suspend fun receiveFromOrder(
        kind: String,
        orderId: String,
        amount: Long,
        cls: String,
        period: String,
        call: WalletEngine.ReserveCall,
    ) {
        locked {
            val engine = engine
            // Unlike payOrder, no open op is looked up, so each call starts a new receive op.
            val s = engine.startOrderReceive(
                    kind, orderId, amount, cls, period)
            engine.sendReserve(s, call)
        }
    }

    suspend fun sync() {
        locked { engine.sync() }
    }

    suspend fun balance(): Any? {
        return locked {
            engine.balance()
        }
    }

    /** Turning the wallet off is refused while vouchers are held or any wallet op is unfinished. */
    suspend fun syncSettings(on: Boolean): Boolean {
        return locked {
            if (!on) {
                if (db.vouchers().isNotEmpty()) {
                    // Returning false from the lambda still passes through locked's finally block,
                    // so a refusal also schedules a backup and bumps changes.
                    return@locked false
                }
                val builder = db.walletOps()
                if (!builder.isEmpty()) {
                    val iterator = builder.iterator()
                    while (iterator.hasNext()) {
                        // A single op whose state is not in FINAL is enough to refuse.
                        if (!FINAL.contains(iterator.next().state)) {
                            return@locked false
                        }
                    }
                }
            }
            db.saveSetting("wallet_on", if (on) "true" else null)
            // Together with locked's own bump, a successful call raises changes by two.
            val l = changes.value + 1L
            changes.value = l
            true
        }
    }

    suspend fun settings(): Any? {
        return locked {
            engine.settings()
        }
    }

    suspend fun total(): Long {
        return locked {
            engine.balance().total
        }
    }

    companion object {
        /**
         * Exposed as a plain static field so Java callers can read FINAL directly.
         */
        @JvmField
        val FINAL = setOf("done", "failed", "reversed", "succeeded", "refunded")
    }
}
