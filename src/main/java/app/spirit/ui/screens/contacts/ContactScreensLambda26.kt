/*
 * Stores every argument for one of two screens and calls that screen again when invoked as a
 * composable. Each public constructor records a variant: 0 calls FindContactScreen and 1 calls
 * NewBackupScreen. It maps its parameters onto shared slots typed loosely as Any or
 * Function<Unit>, and invoke casts them back to the types that screen expects. The changed
 * argument is accepted but never stored.
 */
package app.spirit.ui.screens.contacts

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.spirit.ui.screens.onboarding.NewBackupScreen
import app.spirit.ui.screens.onboarding.NewBackupUiState
import app.spirit.ui.screens.profile.ContactGalleryActions

/** Calls a screen again with the arguments it was built with. */
class ContactScreensLambda26 private constructor(
    private val variant: Int,
    private val state: Any,
    private val onValueChange: (String) -> Unit,
    private val onValueChange1: Function<Unit>,
    private val onValueChange2: () -> Unit,
    private val onValueChange3: () -> Unit,
    private val onSecondaryAction: () -> Unit,
    private val modifier: Modifier,
    private val onValueChange4: () -> Unit,
    private val actions: Any,
) {
    /**
     * Variant 0. In this variant, onValueChange1 holds a (String) -> Unit and actions holds a
     * ContactGalleryActions.
     */
    constructor(
        state: FindContactUiState,
        onValueChange: (String) -> Unit,
        onValueChange1: (String) -> Unit,
        onValueChange2: () -> Unit,
        onValueChange3: () -> Unit,
        onSecondaryAction: () -> Unit,
        modifier: Modifier,
        onValueChange4: () -> Unit,
        actions: ContactGalleryActions,
        changed: Int,
    ) : this(
        0, state, onValueChange, onValueChange1, onValueChange2, onValueChange3,
        onSecondaryAction, modifier, onValueChange4, actions,
    )

    /**
     * Variant 1. The parameters arrive in a different order from the slots, so the second
     * argument, onValueChange2, is passed on as the fifth argument of the primary constructor.
     * Here onValueChange1 and actions are both () -> Unit.
     */
    constructor(
        state: NewBackupUiState,
        onValueChange2: () -> Unit,
        onValueChange: (String) -> Unit,
        onValueChange3: () -> Unit,
        onSecondaryAction: () -> Unit,
        onValueChange4: () -> Unit,
        onValueChange1: () -> Unit,
        modifier: Modifier,
        actions: () -> Unit,
        changed: Int,
    ) : this(
        1, state, onValueChange, onValueChange1, onValueChange2, onValueChange3,
        onSecondaryAction, modifier, onValueChange4, actions,
    )

    /**
     * The generic parameter types of function types cannot be checked at runtime. These casts are
     * therefore correct only because the constructor that set variant filled the slots with
     * matching types.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // Only the two constructors set variant, so it is always 0 or 1, and every value other
        // than 0 leads to NewBackupScreen.
        when (variant) {
            // Passes the slots in the same order the first constructor received them.
            0 -> FindContactScreen(
                state as FindContactUiState,
                onValueChange,
                onValueChange1 as (String) -> Unit,
                onValueChange2,
                onValueChange3,
                onSecondaryAction,
                modifier,
                onValueChange4,
                actions as ContactGalleryActions,
            )
            else -> NewBackupScreen(
                state as NewBackupUiState,
                onValueChange2,
                onValueChange,
                onValueChange3,
                onSecondaryAction,
                onValueChange4,
                onValueChange1 as () -> Unit,
                modifier,
                actions as () -> Unit,
            )
        }
    }
}
