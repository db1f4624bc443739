/*
 * Captured arguments for re-running one of two MarketGridKt buttons; invoke picks which one by
 * classId and passes the same label, click callback, modifier and flags to either.
 */
package app.spirit.ui.screens.services;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** Recomposes a text link (classId 0) or a secondary button (any other classId). */
public final class MarketButtonLambda implements Function2<GapComposer,Integer,Unit> {
                final String label;
    final Function0<Unit> onClick;
    final Modifier modifier;
    final byte defaultFlags;
    final byte classId;
    final short changed;

    public MarketButtonLambda(final String label, final Function0<Unit> onClick, final Modifier modifier, final int changed, final int defaultFlags, final byte classId) {
        this.classId = classId;
        this.label = label;
        this.onClick = onClick;
        this.modifier = modifier;
        this.defaultFlags = (byte) defaultFlags;
        // changed is kept as a short, so bits above the sixteenth are dropped, and defaultFlags
        // keeps only eight.
        this.changed = (short) changed;
    }
     public Unit invoke(GapComposer composer, Integer c) {
        // Only classId 0 picks the text link; 1 or any other byte, negative included, falls
        // through to the secondary button. The composer is passed through and the Integer argument
        // is unused.
        switch (classId) {
            case 0: {
                MarketGridKt.MarketTextLink(label, onClick, modifier);
                break;
            }
            default: {
                MarketGridKt.MarketSecondaryButton(label, onClick, modifier);
                break;
            }}
        return Unit.INSTANCE;
    }}
