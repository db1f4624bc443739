// Stand-in for Navigation's saved form of one back-stack entry (androidx.navigation.NavBackStackEntryState):
// the Bundle it was saved as, kept for a later restore.
package androidx.navigation

import android.os.Bundle

class NavBackStackEntryState(val state: Bundle)
