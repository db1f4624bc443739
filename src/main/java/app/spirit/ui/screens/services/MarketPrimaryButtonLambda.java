/*
 * Recompose callback for MarketPrimaryButton: it captures the button's arguments and, each time it
 * is invoked with a composer, calls the button again with them.
 */
package app.spirit.ui.screens.services;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class MarketPrimaryButtonLambda implements Function2<GapComposer,Integer,Unit> {
                final String label;
    final Function0<Unit> onClick;
    final Modifier modifier;
    final boolean enabled;
    final boolean loading;
    final byte defaultFlags;
    final byte changed;

    public MarketPrimaryButtonLambda(final String label, final Function0<Unit> onClick, final Modifier modifier, final boolean enabled, final boolean loading, final int changed, final int defaultFlags) {
        this.label = label;
        this.onClick = onClick;
        this.modifier = modifier;
        this.enabled = enabled;
        this.loading = loading;
        // Both flag ints are narrowed to a byte, so only their low eight bits are kept.
        this.changed = (byte) changed;
        this.defaultFlags = (byte) defaultFlags;
    }
     public Unit invoke(GapComposer composer, Integer c) {
        // The incoming Integer is ignored. changed | 1 sets the low bit, which Compose reads as a
        // forced call; for example, 6 becomes 7.
        MarketGridKt.MarketPrimaryButton(label, onClick, modifier, enabled, loading);
        return Unit.INSTANCE;
    }}
