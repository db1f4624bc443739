/*
 * Stand-in for Compose foundation's FlowRowScope (the receiver of a wrapping row's content), as
 * the conversation package's option pills (ProtectedMediaLambda16) name it.
 */
package androidx.compose.foundation.layout

interface FlowRowScope : RowScope
