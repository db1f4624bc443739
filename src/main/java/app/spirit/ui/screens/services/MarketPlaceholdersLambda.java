/*
 * Captures a placeholder count, a modifier and two flag values, then calls MarketPlaceholders
 * again with them each time the composer invokes it.
 */
package app.spirit.ui.screens.services;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MarketPlaceholdersLambda implements Function2<GapComposer,Integer,Unit> {
                final byte count;
    final Modifier modifier;
    final byte defaultFlags;
    final byte changed;

    public MarketPlaceholdersLambda(final int count, final Modifier modifier, final int changed, final int defaultFlags) {
        // count is narrowed to a byte, so only counts from -128 to 127 are kept unchanged; 200,
        // for example, would be stored as -56.
        this.count = (byte) count;
        this.modifier = modifier;
        this.defaultFlags = (byte) defaultFlags;
        this.changed = (byte) changed;
    }
     public Unit invoke(GapComposer composer, Integer c) {
        MarketGridKt.MarketPlaceholders(this.count, this.modifier);
        return Unit.INSTANCE;
    }}
