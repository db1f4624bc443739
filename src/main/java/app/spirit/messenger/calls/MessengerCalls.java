/*
 * Bundles what call handling works with: a messenger, the spki bytes, a refresh callback and a
 * socket object, each stored as given. Every instance shares one static coroutine scope.
 */
package app.spirit.messenger.calls;

import androidx.navigation.Navigator$$ExternalSyntheticLambda1;
import androidx.tracing.Trace;

import app.spirit.messenger.data.Messenger;
import app.spirit.messenger.variant.FullFeatures$attach$5;

import kotlinx.coroutines.AwaitKt;
import kotlinx.coroutines.internal.ContextScope;
import kotlinx.coroutines.scheduling.DefaultIoScheduler;

public final class MessengerCalls {
    // supervisor scope on the IO dispatcher
    public static final ContextScope scope = AwaitKt.CoroutineScope(Trace.plus(AwaitKt.SupervisorJob$default(), DefaultIoScheduler.INSTANCE));
    public final Navigator$$ExternalSyntheticLambda1 socket;
    public final FullFeatures$attach$5 refreshLive;
    public final Messenger messenger;
    /**
     * The array is stored by reference, so changes the caller makes later are visible here.
     */
    public final byte[] spki;

    public MessengerCalls(Messenger messenger, byte[] spki, FullFeatures$attach$5 refreshLive, Navigator$$ExternalSyntheticLambda1 socket) {
        this.messenger = messenger;
        this.spki = spki;
        this.refreshLive = refreshLive;
        this.socket = socket;
    }

}
