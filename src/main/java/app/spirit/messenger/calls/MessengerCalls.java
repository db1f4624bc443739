/*
 * Bundles what call handling works with: a messenger, the spki bytes, a refresh callback and a
 * socket object, each stored as given. Every instance shares one static coroutine scope.
 */
package app.spirit.messenger.calls;

import app.spirit.messenger.data.Messenger;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public final class MessengerCalls {
    // supervisor scope on the IO dispatcher
    public static final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));
    public final Function0<Unit> socket;
    /** A suspend () -> Unit: refreshes the live connection. */
    public final Function<Unit> refreshLive;
    public final Messenger messenger;
    /**
     * The array is stored by reference, so changes the caller makes later are visible here.
     */
    public final byte[] spki;

    public MessengerCalls(Messenger messenger, byte[] spki, Function<Unit> refreshLive, Function0<Unit> socket) {
        this.messenger = messenger;
        this.spki = spki;
        this.refreshLive = refreshLive;
        this.socket = socket;
    }

}
