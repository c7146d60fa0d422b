/*
 * Paints one hue's colour square by multiplying two linear gradients, and repaints whenever setHue
 * changes the one hue component it keeps. Shaders are rebuilt on every draw from the view's
 * measured size, so no state but the hue carries over between draws.
 */
package ru.ps.voidmoon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * The saturation/value square of ColorPickerDialog for one hue: saturation grows from 0 at the
 * left edge to 1 at the right, value falls from 1 at the top to 0 at the bottom, matching the
 * dialog's touch mapping.
 */
public class _ColorPickerAmbilWarnaKotak extends View {

    private final Paint paint = new Paint();
    /**
     * Only index 0 ever changes, and saturation and value stay 1, so HSVToColor gives the pure,
     * fully bright hue for the right-hand edge.
     */
    private final float[] hsv = new float[] { 0.f, 1.f, 1.f };

    public _ColorPickerAmbilWarnaKotak(Context context) {
        super(context);
    }

    public _ColorPickerAmbilWarnaKotak(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHue(float hue) {
        hsv[0] = hue;
        // invalidate schedules onDraw, which reads hsv afresh; without it the square would keep
        // the old hue until something else redrew it.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The gradients use the measured size on each draw, so a resize needs no extra handling.
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // white to the full hue across, multiplied by white to black downwards
        Shader value = new LinearGradient(0.f, 0.f, 0.f, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader saturation = new LinearGradient(0.f, 0.f, w, 0.f, Color.WHITE, Color.HSVToColor(hsv), Shader.TileMode.CLAMP);
        paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(0.f, 0.f, w, h, paint);
    }
}
