/*
 * A RelativeLayout that keeps its own position and size in fields, writes them into whatever
 * LayoutParams type its parent uses, and can fill itself with an animated color. setBounds or
 * setPosition record the geometry, and applyLayoutParams applies it. startBlink and startPulse
 * share one ColorFadeAnimation, blendColor turns a progress value into a fill color, and onDraw
 * paints that color over the whole canvas. The paint is created lazily, so nothing is drawn until
 * a color has been set or a pulse started.
 */
package ru.ps.voidmoon;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Random;

public class VRelativeLayout extends RelativeLayout {
    
    private float widthM = 0;
    private float heightM = 0;
    private float posX = 0;
    private float posY = 0;
    /**
     * Static, so all instances share it; every constructor recomputes it as 6 dp in pixels, e.g.
     * 18 px at density 3.
     */
    private static float cornerRadius;

    private static Random random = new Random();
    /**
     * Shared by startBlink and startPulse: starting either one cancels, resets and retargets the
     * existing instance rather than building a second one.
     */
    private ColorFadeAnimation animation;

    private Paint paint;

    private RectF rect;

    /**
     * Selects square corners in onDraw and linear blending in blendColor; only startBlink assigns
     * it, setting it true.
     */
    private boolean fullRect = false;
    /**
     * True means no such animation is running; the start methods clear these flags and the stop
     * methods return early while they are set.
     */
    private boolean pulsing = true;
    private boolean blinking = true;

    public VRelativeLayout(Context context) {
        super(context);
        initCornerRadius(context);
    }

    public VRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCornerRadius(context);
    }

    public VRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCornerRadius(context);
    }

    @TargetApi(21)
    public VRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCornerRadius(context);
    }

    private void initCornerRadius(Context context) {
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, context.getResources().getDisplayMetrics());
    }

    public void setPosition(float posX, float posY) {
        this.posX = posX;
        this.posY = posY;

        applyLayoutParams(posX, posY);
    }

    public void applyPosition() {
        setPosition(posX, posY);
    }

    /**
     * Sets the size from widthM and heightM. For params that carry margins, it shifts the view by
     * posX, posY through the left and top margins and negates the opposite margins, so each pair
     * sums to zero. AbsListView params get the size only, as do the fresh AbsListView params given
     * to a view without params. Other params types are left unchanged. Casts truncate toward zero,
     * so 12.7 becomes 12.
     */
    public void applyLayoutParams(float posX, float posY) {
        if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();

            params.width = (int) widthM;
            params.height = (int) heightM;

            params.setMargins((int) posX, (int) posY, (int) -posX, (int) -posY);

            setLayoutParams(params);
        } else if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();

            params.width = (int) widthM;
            params.height = (int) heightM;

            params.setMargins((int) posX, (int) posY, (int) -posX, (int) -posY);

            setLayoutParams(params);
        } else if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

            params.width = (int) widthM;
            params.height = (int) heightM;

            params.setMargins((int) posX, (int) posY, (int) -posX, (int) -posY);

            setLayoutParams(params);
        } else if (getLayoutParams() instanceof AbsListView.LayoutParams) {
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) getLayoutParams();

            params.width = (int) widthM;
            params.height = (int) heightM;

            setLayoutParams(params);
        } else if (getLayoutParams() == null) {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams((int) widthM, (int) heightM);

            setLayoutParams(params);
        }
    }

    /**
     * Only stores the values; applyPosition or applyLayoutParams puts them on screen.
     */
    public void setBounds(float posX, float posY, float widthM, float heightM) {
        this.posX = posX;
        this.posY = posY;
        this.widthM = widthM;
        this.heightM = heightM;
    }

    public float getWidthM() {
        return widthM;
    }

    public float getHeightM() {
        return heightM;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    /**
     * Shows the view filled opaque black, then after 500 ms fades it linearly to transparent over
     * 2700 ms, once. setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default.
     */
    public void startBlink() {
        setVisibility(VISIBLE);
        setWillNotDraw(false);

        if (animation == null) {
            animation = new ColorFadeAnimation(this, 0xff000000, 0x00000000);
        } else {
            animation.cancel();
            animation.reset();
            animation.setMasks(0xff000000, 0x00000000);
        }

        animation.setDuration(2700);
        animation.setRepeatCount(0);
        animation.setAnimationListener(new AnimationEndListener(this, true));
        animation.setStartOffset(500);

        fullRect = true;
        setBGColor(0xff000000);
        blinking = false;
        startAnimation(animation);
    }

    public void startPulse() {
        ensurePaint();

        setWillNotDraw(false);

        if (animation == null) {
            animation = new ColorFadeAnimation(this, 0x00ffffff, 0x77ffffff);
        } else {
            animation.cancel();
            animation.reset();
            animation.setMasks(0x00ffffff, 0x77ffffff);
        }

        // Gives a duration between 7501 and 11249 ms and a delay of up to 4999 ms, so views
        // started together do not pulse in step.
        animation.setDuration(10000 + random.nextInt(1250) - random.nextInt(2500));
        // -1 is Animation.INFINITE, so the pulse repeats until stopPulse. Unlike startBlink, this
        // leaves visibility and the starting color as they are.
        animation.setRepeatCount(-1);
        animation.setAnimationListener(new AnimationEndListener(this));
        animation.setFillAfter(true);
        animation.setStartOffset(random.nextInt(5000));

        pulsing = false;
        startAnimation(animation);
    }

    private void ensurePaint() {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rect = new RectF();
        }
    }

    public void stopPulse() {
        try {
            if (pulsing) return;
            if (animation != null) {
                pulsing = true;
                animation.cancel();
            }
            clearAnimation();
            animation = null;
        } catch (Exception ignored) {}
    }

    /**
     * Besides cancelling, this hides the view with GONE. Exceptions in either stop method are
     * swallowed.
     */
    public void stopBlink() {
        try {
            if (blinking) return;
            if (animation != null) {
                blinking = true;
                animation.cancel();
            }
            clearAnimation();
            animation = null;
            setVisibility(GONE);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // rect keeps left and top at 0, so the fill spans the canvas from its origin to its full
        // width and height.
        if (paint != null && rect != null) {
            rect.right = canvas.getWidth();
            rect.bottom = canvas.getHeight();
            if (fullRect) {
                canvas.drawRect(rect, paint);
            } else {
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            }
        }
    }

    /**
     * Interpolates each ARGB channel by progress. In rounded mode, progress is first folded so it
     * peaks at 0.5 and returns to 0 at 1, making one cycle fade in and out. For example, with
     * 0x00ffffff to 0x77ffffff, progress 0.25 becomes 0.5 and alpha 0.5 × 119 = 59.5, truncated to
     * 59. In square mode progress is used as is.
     */
    public void blendColor(float progress, int color1, int color2) {
        if (!fullRect) {
            if (progress > 0.5f)
                progress = 1f - progress;
            progress = progress * 2f;
        }

        float color1A = (float) Color.alpha(color1);
        float color2A = (float) Color.alpha(color2);
        float a = color1A + progress * (color2A - color1A);

        float color1R = (float) Color.red(color1);
        float color2R = (float) Color.red(color2);
        float r = color1R + progress * (color2R - color1R);

        float color1G = (float) Color.green(color1);
        float color2G = (float) Color.green(color2);
        float g = color1G + progress * (color2G - color1G);

        float color1B = (float) Color.blue(color1);
        float color2B = (float) Color.blue(color2);
        float b = color1B + progress * (color2B - color1B);

        int color = Color.argb((int) a, (int) r, (int) g, (int) b);

        setBGColor(color);
    }

    private void setBGColor(int color) {
        ensurePaint();

        paint.setColor(color);

        invalidate();
    }

    public void setHeightM(float newHeightM) {
        this.heightM = newHeightM;
    }
}
