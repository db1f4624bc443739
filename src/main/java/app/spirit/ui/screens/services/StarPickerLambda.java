/*
 * Re-runs one of two composables from captured arguments: the first constructor sets classId 0 and
 * stores a star value, and the second sets classId 1 and stores a flags value in the same field.
 * invoke then reads value either as the picker's selection or as the changed flags for
 * AndroidView.
 */
package app.spirit.ui.screens.services;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.viewinterop.AndroidView_androidKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Recomposes a star picker (classId 0) or an AndroidView (any other classId). */
public final class StarPickerLambda implements Function2<GapComposer,Integer,Unit> {
                final Function1<Integer,Unit> function1;
    final Modifier modifier;
    final byte classId;
    final int value;

    public StarPickerLambda(final int value, final Function1<Integer,Unit> function1, final Modifier modifier, final int defaultFlags) {
        this.classId = 0;
        this.value = value;
        this.function1 = function1;
        this.modifier = modifier;
    }
    public StarPickerLambda(final Function1<Integer,Unit> function1, final Modifier modifier, final int value) {
        this.classId = 1;
        this.function1 = function1;
        this.modifier = modifier;
        this.value = value;
    }
     public Unit invoke(GapComposer composer, Integer c) {
        switch (classId) {
            case 0: {
                MarketGridKt.StarPicker(this.value, this.function1, this.modifier);
                break;
            }
            default: {
                // The second constructor's function makes the view; value held its changed bits.
                AndroidView_androidKt.AndroidView((Function1) this.function1, this.modifier, (Function1) view -> Unit.INSTANCE);
                break;
            }}
        return Unit.INSTANCE;
    }}
