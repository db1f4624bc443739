/*
 * Holds a Context and answers one-argument calls whose meaning depends on classId. Id 0 builds a
 * licences view model, id 2 forwards a character to PinLayer, and any id above 2 stores a Boolean
 * in shared preferences. Id 1 creates a NavController and returns it. When it is given a saved
 * Bundle, it first restores the controller's navigator state, back stack, back stack id map, saved
 * back stack states and deep-link flag from the navigation library's saved-state keys.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.os.Bundle
import androidx.navigation.NavBackStackEntryState
import app.relay.crypto.PinLayer
import kotlin.collections.ArrayDeque
import okio.Options

/**
 * Trampoline for a 1-arg (Any?)->Any? lambda (arg is a CreationExtras, Bundle, Char or Boolean depending on classId).
 */
class SpiritAppLambda108(
    val context: Context,
    val classId: Byte,
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? =
        when (classId.toInt()) {
            // The argument is ignored, and each call returns a new view model whose lambda
            // captures the context.
            0 -> {
                OpenSourceLicencesViewModel(
                    OpenSourceLicencesLambda0(
                        context,
                        null,
                        0.toByte(),
                    ),
                )
            }

            1 -> {
                // A null bundle means nothing was saved, so a fresh controller is returned without
                // any restore.
                val bundle=(o) as Bundle?
                val navController=androidx.navigation.compose.createNavController(context,)

                if (bundle != null) {
                    // The class loader is set before any reads so that parcelled values in the
                    // bundle can be rebuilt from the app's classes.
                    bundle.setClassLoader(navController.context!!.getClassLoader())
                }
                val impl=navController.impl
                val backStackStates=impl.backStackStates

                if (bundle != null) {
                    // An absent key leaves this restore field null. A key that is present but has
                    // no bundle value throws instead.
                    impl.navigatorStateToRestore = if (bundle.containsKey("android-support-nav:controller:navigatorState")) bundle.getBundle("android-support-nav:controller:navigatorState")?:(Options.Companion.keyOrValueNotFoundError("android-support-nav:controller:navigatorState").let { thr -> throw NullPointerException() }) else null
                    impl.backStackToRestore = if (bundle.containsKey("android-support-nav:controller:backStack")) bundle.getParcelableArrayList("android-support-nav:controller:backStack", Bundle::class.java)!!.toTypedArray<Bundle>() else null
                    // Clearing first keeps states from any earlier restore from mixing with the
                    // saved ones.
                    backStackStates.clear()
                    // Ids are restored only when both arrays exist. They are paired by index, so
                    // backStackIds needs at least as many entries as backStackDestIds, or get
                    // throws IndexOutOfBoundsException.
                    if (
                        bundle.containsKey("android-support-nav:controller:backStackDestIds")&&bundle.containsKey("android-support-nav:controller:backStackIds")
                    ) {
                        val intArray=bundle.getIntArray("android-support-nav:controller:backStackDestIds")?:(Options.Companion.keyOrValueNotFoundError("android-support-nav:controller:backStackDestIds").let { thr -> throw NullPointerException() })
                        val stringArrayList=bundle.getStringArrayList("android-support-nav:controller:backStackIds")?:(Options.Companion.keyOrValueNotFoundError("android-support-nav:controller:backStackIds").let { thr -> throw NullPointerException() })
                        var i:Int=0

                        // For dest ids [5, 9] and ids ["a", ""], the map gets 5 to "a" and 9 to
                        // null, because an empty id is stored as null.
                        for (element in intArray) {
                            val i2:Int=i+1
                            val str=stringArrayList.get(i)
                            impl.backStackMap.put(
                                element,
                                if (str == "")null else str,
                            )
                            i=i2
                        }
                    }
                    if (bundle.containsKey("android-support-nav:controller:backStackStates")) {
                        val stringArrayList=bundle.getStringArrayList("android-support-nav:controller:backStackStates")?:(Options.Companion.keyOrValueNotFoundError("android-support-nav:controller:backStackStates").let { thr -> throw NullPointerException() })

                        for (element in stringArrayList) {
                            val str=element as String
                            // A listed id whose own list key is absent is skipped and gets no
                            // deque.
                            if (bundle.containsKey("android-support-nav:controller:backStackStates:"+str)) {
                                val savedStateList=bundle.getParcelableArrayList(
                                    "android-support-nav:controller:backStackStates:"+str,
                                    Bundle::class.java,
                                )!!
                                // Each saved Bundle becomes one entry state. Entries are appended
                                // in list order, so the deque keeps the saved stack order.
                                val deque=ArrayDeque<NavBackStackEntryState>(
                                    savedStateList.size,
                                )

                                for (element2 in savedStateList) {
                                    deque.addLast(
                                        NavBackStackEntryState(
                                            element2 as Bundle,
                                        ),
                                    )
                                }
                                backStackStates.put(str, deque)
                            }
                        }
                    }
                }

                if (bundle != null) {
                    var bl2:Boolean?=null
                    val bl:Boolean=bundle.getBoolean(
                        "android-support-nav:controller:deepLinkHandled",
                        false,
                    )
                    // Reading the key with both defaults tells a stored false apart from a missing
                    // key. bl2 is set when the stored value is true or an explicit false, and
                    // stays null only when the key is absent.
                    if (bl||!bundle.getBoolean(
                                "android-support-nav:controller:deepLinkHandled",
                                true,
                            )
                    )bl2 = bl
                    // A missing key and a stored false both end up as false.
                    navController.deepLinkHandled = bl2 ?: false
                }

                navController
            }

            2 -> {
                // The argument must be a Char or null, or the cast throws. PinLayer's result is
                // returned as is.
                PinLayer.postNewMessage(context,o as Char?)
            }

            else -> {
                // A null or non-Boolean argument throws here, before anything is written.
                val booleanValue=(o) as Boolean

                // Mode 0 opens the file in private mode. apply writes in the background, so this
                // call returns Unit before the value reaches disk.
                context.applicationContext.getSharedPreferences(
                    "spirit_calls",
                    0,
                ).edit().putBoolean("tuned",booleanValue).apply()
            }
        }
}
