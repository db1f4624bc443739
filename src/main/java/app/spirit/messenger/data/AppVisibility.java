/*
 * Keeps one static state flow shared by every reader in the process, starting at false until some
 * code sets it.
 */
package app.spirit.messenger.data;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/** Whether Spirit is on screen right now. */
public abstract class AppVisibility {
    public static final MutableStateFlow<Boolean> state = StateFlowKt.MutableStateFlow(Boolean.FALSE);
}
