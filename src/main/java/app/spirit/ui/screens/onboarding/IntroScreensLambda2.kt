/*
 * Semantics blocks the onboarding title and the grid placeholders share: id 25 labels a placeholder
 * cell "Loading"; any other id marks its node as a heading.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading

class IntroScreensLambda2(@JvmField val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        val receiver = value as SemanticsPropertyReceiver
        when (classId) {
            25 -> receiver.contentDescription = "Loading"
            else -> receiver.heading()
        }
        return Unit
    }
}
