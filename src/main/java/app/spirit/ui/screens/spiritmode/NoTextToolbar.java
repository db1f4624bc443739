/*
 * Supplies one stateless TextToolbar for protected text screens, shared through a single instance.
 */
package app.spirit.ui.screens.spiritmode;

import androidx.compose.ui.platform.TextToolbar;

/**
 * A text toolbar that never appears, so selected protected text offers no
 * Copy that would put it on the clipboard.
 */
public final class NoTextToolbar implements TextToolbar {
    /**
     * Holds no state, so this one instance can be reused everywhere.
     */
    public static final NoTextToolbar INSTANCE = new NoTextToolbar();
}
