/*
 * The full feature set a FeatureHost reaches through its features supplier, as the routes read it
 * (`Trace.getFull(host)`): null while the open graph has none.
 */
package app.spirit.messenger.variant

import androidx.tracing.Trace

fun Trace.getFull(host: FeatureHost): FullFeatures? = host.features.invoke() as FullFeatures?
