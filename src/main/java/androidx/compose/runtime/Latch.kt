/*
 * The unlocked key material of one account, held under a name the optimizer gave it: the 32-byte
 * database key (lock), the 32-byte secret the account's state is pickled under (awaiters) and,
 * for key files from version 3 on, a third 32-byte key (spareList). wipe zero-fills all of them.
 */
package androidx.compose.runtime

class Latch(classId: Int, lock: ByteArray, awaiters: ByteArray, spareList: ByteArray?) {
    @JvmField var lock: Any = lock
    @JvmField var awaiters: Any = awaiters
    @JvmField var spareList: Any? = spareList

    fun wipe() {
        (lock as ByteArray).fill(0)
        (awaiters as ByteArray).fill(0)
        (spareList as ByteArray?)?.fill(0)
    }
}
