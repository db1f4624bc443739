/*
 * A cancellation exception that can skip stack capture: with class id 1 its trace is always empty,
 * with any other id it fills in normally.
 */
package app.spirit.messenger.data;

import androidx.compose.animation.core.internal.PlatformOptimizedCancellationException_jvmAndAndroidKt;

import java.util.concurrent.CancellationException;

/** Cancellation thrown when the store is closed. With class id 1 it carries no stack trace. */
public final class StoreClosedException extends CancellationException {
    public final byte $r8$classId;

    public StoreClosedException(String message, byte classId) {
        super(message);
        $r8$classId = classId;
        // The super constructor ran fillInStackTrace before the id was set.
        if (classId == 1) {
            setStackTrace(PlatformOptimizedCancellationException_jvmAndAndroidKt.EmptyStackTraceElements);
        }
    }

    @Override
    public Throwable fillInStackTrace() {
        // Later calls with id 1 replace the trace with the empty array instead of capturing one,
        // and return this so calls can chain.
        switch ($r8$classId) {
            case 1:
                setStackTrace(PlatformOptimizedCancellationException_jvmAndAndroidKt.EmptyStackTraceElements);
                return this;
            default:
                return super.fillInStackTrace();
        }
    }
}
