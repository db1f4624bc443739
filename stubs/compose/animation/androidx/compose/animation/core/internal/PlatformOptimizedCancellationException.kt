// Stand-in for Compose animation-core's internal empty stack trace, which the app's
// StoreClosedException sets so a closed store's cancellation carries no trace.
@file:JvmName("PlatformOptimizedCancellationException_jvmAndAndroidKt")

package androidx.compose.animation.core.internal

@JvmField
val EmptyStackTraceElements: Array<StackTraceElement> = arrayOf()
