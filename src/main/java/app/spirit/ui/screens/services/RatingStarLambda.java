/*
 * Re-invokes RatingStar_ziNgDLE with the captured filled flag and rating whenever the composer
 * calls this lambda.
 */
package app.spirit.ui.screens.services;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class RatingStarLambda implements Function2<GapComposer,Integer,Unit> {
                final boolean filled;
    final float rating;

    public RatingStarLambda(float rating, int changed, boolean filled) {
        this.filled = filled;
        this.rating = rating;
    }
     public Unit invoke(GapComposer composer, Integer c) {
        MarketGridKt.RatingStar_ziNgDLE(this.filled, this.rating);
        return Unit.INSTANCE;
    }}
