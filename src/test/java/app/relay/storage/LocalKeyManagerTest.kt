package app.relay.storage

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.androidkeystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class LocalKeyManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun unlocksWithTheRightPinAndRefusesAWrongOne() {
        val manager = LocalKeyManager(context, "t1")
        val created = manager.create("2468".toCharArray())
        val opened = manager.unlock("2468".toCharArray(), manager::persist)
        assertArrayEquals(created.lock as ByteArray, opened.lock as ByteArray)
        assertArrayEquals(created.spareList as ByteArray, opened.spareList as ByteArray)
        try {
            manager.unlock("1357".toCharArray(), manager::persist)
            throw AssertionError("a wrong PIN opened the keys")
        } catch (_: WrongPinException) {
        }
        // The re-sealed file written after the first unlock still opens with the right PIN.
        assertArrayEquals(created.awaiters as ByteArray, manager.unlock("2468".toCharArray(), manager::persist).awaiters as ByteArray)
    }
}
