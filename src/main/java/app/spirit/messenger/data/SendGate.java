/*
 * Keeps one process-wide blocked flag as a state flow that starts false; check reads its current
 * value on each call and, only when it is true, passes the update message with no cause to a
 * shared helper.
 */
package app.spirit.messenger.data;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/** Refuses sends while the app must be updated. */
public abstract class SendGate {
  public static final MutableStateFlow _blocked = StateFlowKt.MutableStateFlow(false);

  /** Whether {@link #check} would currently refuse a send, as a flow. */
  public static MutableStateFlow getBlocked() { return _blocked; }

  /** Stops a send with an update message while sending is blocked. */
  public static void check() throws UserFacingException {
    if (!((Boolean) _blocked.getValue())) return;
    DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Please update Spirit to continue.", (Throwable) null);
  }
}
