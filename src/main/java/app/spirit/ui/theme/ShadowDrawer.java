/*
 * Draws a filled shape with a drop shadow in one pass. Called as a Function1 with a DrawScope, it
 * builds the shape's outline for that scope's size, layout direction and density. It then paints
 * the outline with one Android Paint that carries both the fill color and a shadow layer from the
 * SpiritShadowSpec. Because the shadow comes from the same paint, it follows the exact outline
 * drawn, and a new paint is made on each call.
 */
package app.spirit.ui.theme;

import android.graphics.Paint;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.geometry.RoundRect;
import androidx.compose.ui.graphics.AndroidPath;
import androidx.compose.ui.graphics.Canvas;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.graphics.Outline;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.graphics.drawscope.DrawScope;
import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Fills the shape's outline with the given color and casts the spec's shadow layer under it.
 */
public final class ShadowDrawer implements Function1 {
    public final Shape shape;
    public final long color;
    public final SpiritShadowSpec shadowSpec;

    public ShadowDrawer(Shape shape, long color, SpiritShadowSpec shadowSpec) {
        this.shape = shape;
        this.color = color;
        this.shadowSpec = shadowSpec;
    }

    @Override
    public final Object invoke(Object scope) {
        DrawScope drawScope = (DrawScope) scope;
        // The scope is passed as the Density argument, so shapes sized in dp resolve against the
        // current screen density.
        Outline outline = shape.createOutline_Pq9zytI(drawScope.getSize_NH_jbRc(), drawScope.getLayoutDirection(), drawScope);
        Canvas canvas = drawScope.getDrawContext().getCanvas();
        androidx.compose.ui.graphics.Paint paint = ColorKt.Paint();
        Paint frameworkPaint = paint.asFrameworkPaint();
        frameworkPaint.setAntiAlias(true);
        // For example, a blur of 16 dp on a density-2 screen is 32 px, so the shadow radius set
        // below is 16 px, and offsetY becomes the downward offset in px.
        frameworkPaint.setColor(ColorKt.toArgb_8_81llA(color));
        // The shadow radius is half the spec's blur; the offset is vertical only.
        frameworkPaint.setShadowLayer(drawScope.toPx_0680j_4(shadowSpec.blur) / 2.0f, 0.0f,
                drawScope.toPx_0680j_4(shadowSpec.offsetY), ColorKt.toArgb_8_81llA(shadowSpec.color));
        if (outline instanceof Outline.Rectangle) {
            Rect rect = ((Outline.Rectangle) outline).rect;
            canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
        } else if (outline instanceof Outline.Rounded) {
            Outline.Rounded rounded = (Outline.Rounded) outline;
            RoundRect roundRect = rounded.roundRect;
            AndroidPath roundRectPath = rounded.roundRectPath;
            // When Compose supplies a path, it already carries every corner's radius, so it is
            // drawn as is.
            if (roundRectPath != null) {
                canvas.drawPath(roundRectPath, paint);
            } else {
                // Without a path, one radius serves all four corners: the x of the bottom-left
                // radius comes from the high 32 bits of its packed long and the y from the low 32
                // bits.
                long bl = roundRect.bottomLeftCornerRadius;
                canvas.drawRoundRect(roundRect.left, roundRect.top, roundRect.right, roundRect.bottom,
                        Float.intBitsToFloat((int) (bl >> 32)), Float.intBitsToFloat((int) (bl & 0xFFFFFFFFL)), paint);
            }
        } else if (outline instanceof Outline.Generic) {
            canvas.drawPath(((Outline.Generic) outline).path, paint);
        } else {
            // No other outline type exists.
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
            return null;
        }
        return Unit.INSTANCE;
    }
}
