/*
 * Holds a label, a long value and a modifier so that RatingLine can be called again with them when
 * the composer invokes this lambda.
 */
package app.spirit.ui.screens.services;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class RatingLineLambda implements Function2<GapComposer,Integer,Unit> {
                final String label;
    final long value;
    final Modifier modifier;
    final short changed;

    public RatingLineLambda(final String label, final long value, final Modifier modifier, final int changed) {
        this.label = label;
        this.value = value;
        this.modifier = modifier;
        this.changed = (short) changed;
    }
     public Unit invoke(GapComposer composer, Integer c) {
        // changed is stored as a short; OR-ing in 1 sets the low bit before updateChangedFlags, so
        // for example 4 becomes 5.
        MarketGridKt.RatingLine(this.label, this.value, this.modifier);
        return Unit.INSTANCE;
    }}
