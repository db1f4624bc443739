// Stand-in for Navigation Compose's controller factory (androidx.navigation.compose.createNavController):
// the plain controller rememberNavController's saver builds before restoring saved state into it.
package androidx.navigation.compose

import android.content.Context
import androidx.navigation.NavHostController

fun createNavController(context: Context): NavHostController = NavHostController(context)
