package app.spirit.messenger.spiritmode

/**
 * The span between a PIN unlock and the next lock, wrong PIN, recovery or account deletion.
 * Spirit Mode sessions stay open only while the epoch that unlocked them is active; the unlocked
 * PIN key is held here for that span and dropped when it ends.
 */
class SpiritPinEpoch {
    enum class EndReason { Locked, WrongPin, AccountDeleted, RecoveryRequired, Recovery }

    @Volatile private var key: Any? = null
    @Volatile var endedBy: EndReason? = null
        private set

    /** Starts a new epoch holding the key the PIN unlocked. */
    fun start(key: Any) {
        this.key = key
        endedBy = null
    }

    fun active(): Boolean = key != null

    fun end(reason: EndReason) {
        key = null
        endedBy = reason
    }

    /** A copy of the active epoch's key (callers wipe what they take), or null when none is active. */
    fun spiritPinKey(): Any? = (key as ByteArray?)?.copyOf()
}
