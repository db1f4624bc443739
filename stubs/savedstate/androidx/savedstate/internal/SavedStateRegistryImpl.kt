// Stand-in for AndroidX SavedState's registry internals (androidx.savedstate.internal): whether
// saving state is allowed now, which a lifecycle observer turns on at ON_START and off at ON_STOP.
package androidx.savedstate.internal

class SavedStateRegistryImpl {
    var isAllowingSavingState: Boolean = false
}
