/*
 * Adds to VImageView a 150 ms move toward a touch point and a ring-shaped radial gradient drawn
 * over the image. animateTo starts or restarts a ZoomTranslateAnimation whenever the touch id
 * changes. Later calls with the same id either place the view directly or retarget the running
 * animation. While inTransition is true, setPosition and refreshPosition are ignored, and
 * setTranslationAnim just stores the position. cancelAnimation(1) ends that state and reapplies
 * the position.
 */
package ru.ps.voidmoon;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

public class VImageViewZoom extends VImageView {

    /**
     * Id of the touch being followed. It starts at 0, so a first call with id 0 places the view
     * directly without animating.
     */
    private int touchId;

    public void animateTo(int touchId, float x, float y) {
        if (this.touchId == touchId) {
            if (translateAnim == null) {
                setPosition(x, y);
            } else {
                retarget(x, y);
            }
            return;
        }
        // Stays true until cancelAnimation(1), so normal positioning is blocked for the whole
        // move.
        inTransition = true;
        this.touchId = touchId;
        Vector2 origin = new Vector2(getPosX(), getPosY());
        Vector2 target = new Vector2(x, y);
        if (translateAnim == null) {
            translateAnim = new ZoomTranslateAnimation(this, origin, target);
            translateAnim.setDuration(150);
            translateAnim.setRepeatCount(0);
            translateAnim.setFillAfter(true);
            translateAnim.setAnimationListener(new ZoomAnimationListener(this));
            translateAnim.start();
        } else {
            // Reuses the existing animation with the new endpoints instead of creating another.
            translateAnim.setup(origin, target);
            translateAnim.reset();
            translateAnim.start();
        }
    }

    /**
     * Moves the target of the running animation. It does nothing when no animation is running.
     */
    private void retarget(float x, float y) {
        if (translateAnim != null) translateAnim.setTarget(new Vector2(x, y));
    }

    // mode 1 cancels the running animation and restores the position
    public void cancelAnimation(int i) {

        // Any mode other than 1 drops the animation but leaves inTransition set, so positions stay
        // frozen.
        if (translateAnim != null) {
            if (i == 1) translateAnim.cancel();
            clearAnimation();
            if (i == 1) inTransition = false;
            if (i == 1) refreshPosition();
            translateAnim = null;
        }
    }

    private ZoomTranslateAnimation translateAnim;
    private boolean inTransition = false;

    @Override
    public void refreshPosition() {
        if (inTransition) return;
        super.refreshPosition();
    }

    @Override
    public void setPosition(float x, float y) {
        if (inTransition) return;
        super.setPosition(x, y);
    }

    public void setTranslationAnim(Vector2 v) {
        setPosRaw(v);
    }

    private Paint shadowPaint;
    private Paint gradientPaint;

    public VImageViewZoom(Context context) {
        super(context);
        initPaints();
    }

    public VImageViewZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public VImageViewZoom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @TargetApi(21)
    public VImageViewZoom(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    private void initPaints() {
        initShadowPaint();
        initOverlay();
    }


    @SuppressLint("NewApi")
    private void initShadowPaint() {
        // White fill with a 30-pixel shadow layer around it.
        if (shadowPaint == null) shadowPaint = new Paint();
        shadowPaint.setColor(0xFFFFFFFF);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setShadowLayer(30.0f, 0.0f, 0.0f, 0xFFEEDD82);
    }

    private void initOverlay() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float widthc = canvas.getWidth();
        float heightc = canvas.getHeight();
        float rx = Math.min(widthc, heightc);

        // Created on the first draw from that canvas size; later size changes keep the first
        // centre and radius. A 200 by 100 canvas gives centre (100, 50) and radius 50.
        if (gradientPaint == null) {
            gradientPaint = new Paint();
            gradientPaint.setColor(0xFF000000);
            gradientPaint.setStrokeWidth(1.0F);
            gradientPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            int colors[] = {0x00FFFFFF, 0x20FFFFFF, 0xBBFFFFFF, 0x80FFFFFF, 0xBBFFFFFF, 0x80FFFFFF, 0x00FFFFFF};
            float positions[] = {0.1f, 0.2f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f};
            gradientPaint.setShader(new RadialGradient(widthc / 2.0f, heightc / 2.0f, rx / 2.0f, colors, positions, Shader.TileMode.MIRROR));
        }
        canvas.drawCircle(widthc / 2.0f, heightc / 2.0f, rx / 2.0f, gradientPaint);
    }


}
