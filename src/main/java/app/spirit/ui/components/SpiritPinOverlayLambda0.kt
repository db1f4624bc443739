/*
 * Runs one captured action under a boolean condition fixed at construction. The class id only
 * decides whether the action fires on a true or a false flag.
 */
package app.spirit.ui.components


/**
 * Runs [action] depending on [flag]; [classId] selects whether it runs when the flag is set or cleared.
 */
class SpiritPinOverlayLambda0(
    private val `flag`: Boolean,
    private val `action`: Function0<Unit>,
    private val `classId`: Byte
) : Function0<Unit> {
    
    override operator fun invoke() {
        when (classId.toInt()) {
            0 -> {
                // Class id 0 fires when the flag is false.
                if (!flag) action.invoke()
            }
            1 -> {
                // Ids 1, 2 and 3 all fire only when the flag is true.
                if (flag) action.invoke()
            }
            2 -> {
                if (flag) action.invoke()
            }
            3 -> {
                if (flag) action.invoke()
            }
            else -> {
                // Any id outside 0 to 3 behaves like id 0.
                if (!flag) action.invoke()
            }
        }
    }
}
