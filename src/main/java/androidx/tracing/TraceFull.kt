/*
 * The feature lookup R8 placed beside the Spirit keyring's file helpers in Trace: the full
 * variant's features a feature host hands out, or null when the build (or the moment) has none.
 */
package androidx.tracing

import app.spirit.messenger.variant.FeatureHost
import app.spirit.messenger.variant.FullFeatures

fun Trace.getFull(host: FeatureHost): FullFeatures? = host.features.invoke() as? FullFeatures
