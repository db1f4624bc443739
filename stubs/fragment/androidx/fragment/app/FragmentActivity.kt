// Stand-in for AndroidX Fragment (androidx.fragment.app): the fragment-capable activity base; the app
// hosts no fragments, so it adds nothing to ComponentActivity.
package androidx.fragment.app

import androidx.activity.ComponentActivity

open class FragmentActivity : ComponentActivity()
