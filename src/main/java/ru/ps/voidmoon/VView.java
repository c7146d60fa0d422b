/*
 * A text view that sizes its text to fit a box, centers it on a point and can be orbited around a
 * pivot. setFrame or setState supply the center and box size, and the setText family stores the
 * text and splits it into lines when multi-line mode applies. layoutText then binary-searches the
 * largest size whose bounds fit, onDraw centers each line, and moveTo turns the center into
 * margins on the parent's LayoutParams. For rotation, dragRotate turns the position saved by
 * saveStart to follow a touch, computeSpin and startSpin derive a spin from a drag, and
 * setRotationAnim updates the position per angle and reports it to an optional PositionListener.
 */
package ru.ps.voidmoon;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class VView extends View {

    /**
     * One block for fitTextSegments: w and h are the box size as multiples of the default text
     * size, and wr true forces single-line measuring even when t has line breaks.
     */
    public static class TextSegment {
        public String t = "";
        public float w = 0;
        public float h = 0;
        public boolean wr = true;

        public Typeface typeface;

        public TextSegment(String t, float w, float h, boolean wr, Typeface typeface) {
            this.t = t;
            this.w = w;
            this.h = h;
            this.wr = wr;

            this.typeface = typeface;
        }
    }

    private static final float SPACING_DEFAULT = 10;

    /**
     * lines, lineWidths and lineLefts are parallel per-line arrays filled by layoutText; in
     * single-line mode they hold one placeholder entry and text is drawn whole.
     */
    private String[] lines = new String[] { "" };

    private String text = "";

    private float[] lineWidths = new float[] { 0 };

    private float[] lineLefts = new float[] { 0 };

    private float spacing;
    private float textHeight;
    private float lineSpacing;

    private Paint textPaint;

    private Paint outlinePaint;

    private PositionListener positionListener;
    
    private float savedPosX;
    private float savedPosY;
    private float rotOffsetX;
    private float rotOffsetY;
    private float pivotX;
    private float pivotY;

    private Rect textBounds = new Rect();

    private Rect lineBounds = new Rect();

    private Paint measurePaint;

    private RectF measureRect = new RectF();

    private RectF layoutRect = new RectF();

    private float startPosX;
    private float startPosY;

    private float minTextSize = 3;
    private float maxTextSize = 1000;

    private float viewWidth = 0;
    private float viewHeight = 0;

    /**
     * Applied only when computing the fitting box; drawing and margins use the unscaled viewWidth
     * and viewHeight.
     */
    private float scale = 1;

    private float posX = 0;
    private float posY = 0;

    private boolean positionLocked = false;
    private boolean singleLine = false;

    private float textBottom;

    private float lineHeight;

    private boolean hasOutline = false;
    private int outlineColor = 0xffffffff;

    private Matrix matrix = new Matrix();
    private final float[] matrixValues = new float[9];

    private float angularVelocity = 0;
    private float angularSpeed = 0;

    /**
     * animating blocks moveTo and setLayoutPosition while a spin runs; animationStopped records
     * whether spinAnimation still needs cancelling.
     */
    private boolean animating = false;

    private boolean animationStopped = true;

    private boolean singleLineEnabled = true;

    private boolean enabled = true;

    private float spacingBase = SPACING_DEFAULT;

    /**
     * Set once a size is given explicitly; setText passes it on, so later text changes keep that
     * size instead of refitting.
     */
    private boolean sizeFixed = false;

    private RotationAnimation spinAnimation;

    public VView(Context context) {
        super(context);

        initPaints();
    }

    public VView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public VView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    @TargetApi(21)
    public VView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initPaints();
    }

    protected void initPaints() {
        textPaint = new Paint();
        outlinePaint = new Paint();
        measurePaint = new Paint();

        textPaint.setAntiAlias(true);

        measurePaint.setAntiAlias(true);
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        outlinePaint.setTypeface(typeface);
        measurePaint.setTypeface(typeface);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public void setGone(boolean gone) {
        setVisibility(gone ? GONE : VISIBLE);
    }

    public void setTextRaw(String text) {
        this.text = text;
    }

    /**
     * The flags are passed on shifted: layout becomes updateText's newLayout and animate becomes
     * its layout. So with layout true, t is not stored and the view is only repositioned when
     * animate is set. Otherwise t goes through setTextInternal, which keeps the size just applied
     * when newLayout is true.
     */
    public void setTextAndSize(boolean newLayout, float ts, boolean layout, boolean animate, String t) {
        if (newLayout) {
            textPaint.setTextSize(ts);
            setOutlineWidth(ts / 10);

            sizeFixed = true;
        }

        updateText(layout, animate, t, newLayout);
    }

    public void setTextAnimated(boolean newLayout, boolean layout, String t) {
        updateText(newLayout, layout, t, false);
    }

    /**
     * With newLayout true the text argument is ignored: the view only repositions (if layout is
     * set) and redraws.
     */
    public void updateText(boolean newLayout, boolean layout, String text, boolean sizeAlreadyFit) {
        if (newLayout) {
            if (layout) {
                reposition();
            }

            invalidate();
        } else {
            setTextInternal(layout, text, sizeAlreadyFit);
        }
    }

    public void setText(String text) {
        setTextInternal(false, text, sizeFixed);
    }

    /**
     * The parameter shadows the field. When true, the size and a tenth of it as outline width are
     * applied and the field is latched true. The parameter alone decides whether this call refits.
     */
    public void setTextWithSize(boolean sizeFixed, float size, boolean layout, String text) {
        if (sizeFixed) {
            textPaint.setTextSize(size);
            setOutlineWidth(size / 10);
            this.sizeFixed = true;
        }

        setTextInternal(layout, text, sizeFixed);
    }

    public void setTextOpt(boolean layout, String text) {
        setTextInternal(layout, text, false);
    }

    /**
     * Does nothing for null or for text equal to the current text, so a size or frame change alone
     * does not relayout through here. Multi-line mode applies only when the text has a line break
     * and singleLineEnabled is false, which it is not by default. The split accepts both \n and
     * \r\n, and String.split drops trailing empty lines, so "A\nB\n" gives two lines.
     */
    public void setTextInternal(boolean layout, String text, boolean preserveFixedSize) {
        if (text == null) return;

        if (!this.text.equals(text)) {
            this.text = text;
            singleLine = !text.contains("\n") || singleLineEnabled;

            if (singleLine) {
                lines = new String[] { "" };

                lineWidths = new float[] { 0 };
                lineLefts = new float[] { 0 };

                textHeight = 0;
            } else {
                lines = text.split("\\r?\\n");

                lineWidths = new float[lines.length];
                lineLefts = new float[lines.length];
            }

            layoutText(preserveFixedSize);

            if (layout) {
                reposition();
            }

            invalidate();
        }
    }

    /**
     * Returns early while the scaled box is empty, leaving the old size and bounds. Because the
     * text is already stored, setting the same string again after setFrame will not lay it out.
     * The fit box is 2 px smaller than the scaled size, e.g. 198 × 98 for 200 × 100 at scale 1.
     */
    private void layoutText(boolean sizeAlreadyFit) {
        if (getScaledWidth() == 0 || getScaledHeight() == 0) return;

        layoutRect.right = getScaledWidth() - 2;
        layoutRect.bottom = getScaledHeight() - 2;

        if (!sizeAlreadyFit) {
            float fontSize = fitTextSize(minTextSize, maxTextSize, layoutRect);

            textPaint.setTextSize(fontSize);
            setOutlineWidth(fontSize / 10);
        }

        if (singleLine) {
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
        } else {
            int linesCount = lines.length;

            float textHeight = 0;
            float height = 0;
            float maxWidth = 0;
            float minTop = 0;
            float maxBottom = 0;

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                textPaint.getTextBounds(line, 0, line.length(), lineBounds);

                if (maxWidth < lineBounds.width()) {
                    maxWidth = lineBounds.width();
                }

                textHeight += lineBounds.height();

                if (height < lineBounds.height()) {
                    height = lineBounds.height();
                }

                lineWidths[i] = lineBounds.width();
                lineLefts[i] = lineBounds.left;

                if (minTop > lineBounds.top) {
                    minTop = lineBounds.top;
                }

                if (maxBottom < lineBounds.bottom) {
                    maxBottom = lineBounds.bottom;
                }
            }

            // Every line gets the same height: the span from the highest top to the lowest bottom
            // over all lines, plus a quarter of that as the gap. For example, tops down to -30 and
            // bottoms up to 8 give height 38 and gap 9.5, so three lines give 3 × 38 + 2 × 9.5 =
            // 133. measureFit uses the same formula.
            height = maxBottom - minTop;
            lineSpacing = height / 4f;

            this.textHeight = (float) Math.floor(spacing + textHeight);

            this.textHeight = height * linesCount + (linesCount - 1) * lineSpacing;

            textBottom = maxBottom;
            lineHeight = height;
        }
    }

    /**
     * Rebuilds outlinePaint as a copy of textPaint, so it picks up the current size and typeface,
     * then turns it into a stroke in outlineColor. It must run after each text-size change for the
     * outline to match.
     */
    private void setOutlineWidth(float outlineWidth) {
        outlinePaint = new Paint(textPaint);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(outlineWidth);
        outlinePaint.setColor(outlineColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = viewWidth;
        float height = viewHeight;

        if (singleLine) {
            // Centers the glyph bounds rather than the advance. For example, width 200 with bounds
            // left 2 and width 100 gives x 48. Bounds top -30 and height 30 in a 100-high view
            // give baseline 65, so the ink spans 35 to 65. The stroke is drawn before the fill so
            // the fill covers its inner half.
            float textX = -textBounds.left + width / 2 - textBounds.width() / 2f;
            float textY = -textBounds.top - (textBounds.height() / 2f - height / 2);
            
            if (hasOutline) {
                canvas.drawText(text, textX, textY, outlinePaint);
            }
            canvas.drawText(text, textX, textY, textPaint);
        } else {
            float textX;
            // Starts one step above the block so the loop's first increment lands on the first
            // baseline, (height - textHeight) / 2 + lineHeight - textBottom. With view height 200
            // and the numbers above, the block starts at 33.5, the baselines fall at 63.5, 111 and
            // 158.5, and the last line ends at 166.5 = 33.5 + 133.
            float textY = -lineSpacing - textBottom + (height - textHeight) / 2;

            int size = lines.length;
            for (int i = 0; i < size; i++) {
                String line = lines[i];
                textY += lineSpacing + lineHeight;
                textX = -lineLefts[i] + width / 2 - lineWidths[i] / 2;

                if (hasOutline) {
                    canvas.drawText(line, textX, textY, outlinePaint);
                }
                canvas.drawText(line, textX, textY, textPaint);
            }
        }
    }

    private int fitTextSize(float minTextSize, float maxTextSize, RectF onRect) {
        return binarySearchSize((int) minTextSize,
                (int) maxTextSize, onRect);
    }

    /**
     * measureFit only returns -1 (fits) or 1 (does not fit), so the loop runs until l passes r and
     * the result ends as the final r, the largest fitting size. For example, with 3..1000 and 50
     * the largest fit, the probes are 501, 251, 126, 64, 33, 48, 56, 52, 50, 51, and 50 is
     * returned. If even start fails the result is start - 1; if everything fits it is end - 1.
     */
    private int binarySearchSize(int start, int end, RectF onRect) {
        int curmid = start;
        int l = start;
        int r = end - 1;

        while (l <= r) {
            int mid = (l + r) >>> 1;

            int cmp = measureFit(mid, onRect);
            if (cmp < 0) {
                curmid = l;
                l = mid + 1;
            } else if (cmp > 0) {
                r = mid - 1;
                curmid = r;
            } else {
                return mid;
            }
        }

        return curmid;
    }

    /**
     * Uses measurePaint so textPaint keeps its size. Single-line bounds are moved to the origin
     * because the box passed in has left and top at 0.
     */
    public int measureFit(int textsize, RectF availableSpace) {
        measurePaint.setTextSize(textsize);

        if (singleLine) {
            measurePaint.getTextBounds(text, 0, text.length(), lineBounds);

            lineBounds.offsetTo(0, 0);

            measureRect.bottom = lineBounds.bottom;
            measureRect.top = lineBounds.top;
            measureRect.left = lineBounds.left;
            measureRect.right = lineBounds.right;
        } else {
            int linesCount = lines.length;

            float height = 0;
            float maxWidth = 0;
            float minTop = 0;
            float maxBottom = 0;

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                measurePaint.getTextBounds(line, 0, line.length(), lineBounds);

                if (maxWidth < lineBounds.width()) {
                    maxWidth = lineBounds.width();
                }

                if (minTop > lineBounds.top) {
                    minTop = lineBounds.top;
                }

                if (maxBottom < lineBounds.bottom) {
                    maxBottom = lineBounds.bottom;
                }
            }

            height = maxBottom - minTop;

            measureRect.bottom = 0;
            measureRect.bottom = height * linesCount + (linesCount - 1) * (height / 4f);
            measureRect.left = 0;
            measureRect.right = maxWidth;
        }

        if (availableSpace.contains(measureRect)) {
            return -1;
        }

        return 1;
    }

    /**
     * Ignored during a spin. A view without params gets new RelativeLayout params, and params of
     * other types are left unchanged.
     */
    public void setLayoutPosition(float x, float y) {
        if (animating) {
        } else {
            if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();

                params.width = (int) viewWidth;
                params.height = (int) viewHeight;

                params.setMargins((int) x, (int) y, (int) -x, (int) -y);

                setLayoutParams(params);
            } else if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();

                params.width = (int) viewWidth;
                params.height = (int) viewHeight;

                params.setMargins((int) x, (int) y, (int) -x, (int) -y);

                setLayoutParams(params);
            } else if (getLayoutParams() == null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) viewWidth, (int) viewHeight);
                params.setMargins((int) x, (int) y, (int) -x, (int) -y);
                setLayoutParams(params);
            }
        }
    }

    private float[] getSizes() {
        return new float[] {
                viewWidth,
                viewHeight
        };
    }

    /**
     * x and y are the center, so with viewWidth 200 and x 300 the left margin becomes 200. Locked
     * or spinning views keep both the old position and the old center.
     */
    public void moveTo(float x, float y) {
        if (positionLocked || animating) return;

        posX = x;
        posY = y;

        float[] size = getSizes();

        float shiftedX = x - size[0] / 2;
        float shiftedY = y - size[1] / 2;

        setLayoutPosition(shiftedX, shiftedY);
    }

    public void reposition() {
        moveTo(posX, posY);
    }

    public void setFrameWithListener(float x, float y, float width, float height, float pivotX, float pivotY, PositionListener positionListener) {
        setFrame(x, y, width, height);
        setPivot(pivotX, pivotY);
        this.positionListener = positionListener;
    }

    public void setFrame(float x, float y, float width, float height) {
        setState(x, y, width, height, 1);
    }

    public void setState(float x, float y, float width, float height, float scale) {
        posX = x;
        posY = y;
        viewWidth = width;
        viewHeight = height;
        this.scale = scale;
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        measurePaint.setColor(color);
    }

    public void setShadow(float radius, float dx, float dy, int color) {
        textPaint.setShadowLayer(radius, dx, dy, color);
        measurePaint.setShadowLayer(radius, dx, dy, color);
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    /**
     * reset 1 also resets the animation. Any positive reset discards it so startSpin builds a new
     * one, while 0 keeps it for reuse. The view is always repositioned once animating is cleared.
     */
    private void stopAnimation(int reset) {
        try {
            if (!animationStopped) {
                spinAnimation.cancel();
                if (reset == 1) {
                    spinAnimation.reset();
                }

                clearAnimation();
            }
        } catch (Exception ignore) {}

        animationStopped = true;
        animating = false;

        reposition();

        if (reset > 0) {
            spinAnimation = null;
        }
    }

    /**
     * Records the start position that setRotationAnim rotates about the pivot. A reused animation
     * is first stopped with reset 0 and then given the new range.
     */
    public void startSpin() {
        if (spinAnimation == null) {
            spinAnimation = new RotationAnimation(this, 0, getSpinSpeed());
            spinAnimation.setDuration(5000);
            spinAnimation.setRepeatCount(0);
            spinAnimation.setAnimationListener(new AnimationEndListener(this));
            spinAnimation.setFillAfter(true);
        } else {
            stopAnimation(0);
            spinAnimation.setRange(0, getSpinSpeed());
        }

        animating = true;
        startPosX = posX;
        startPosY = posY;
        animationStopped = false;
        spinAnimation.start();
    }

    public void cancelAnimation(int reset) {
        // Clearing animationStopped first makes stopAnimation cancel even if the spin had already
        // ended.
        animationStopped = false;

        try {
            if (spinAnimation != null) {
                stopAnimation(reset);
            }
        } catch (Exception ignore) {}
    }

    /**
     * A negative angularVelocity gives a positive speed and anything else a negative one, so the
     * spin direction follows the drag's turn sense.
     */
    private float getSpinSpeed() {
        int sign = angularVelocity < 0? 1 : -1;
        return  sign * angularSpeed;
    }

    /**
     * The pivot is given relative to the start position, so the matrix translation is where the
     * start position lands after rotating by angle about the pivot. For example, start (0, 0),
     * pivot (100, 0) and 180° give offset (200, 0). Only posX, posY and the listener are updated;
     * the layout is not repositioned here.
     */
    public void setRotationAnim(float angle) {
        matrix.reset();
        matrix.setRotate(angle, pivotX - startPosX, pivotY - startPosY);

        matrix.getValues(matrixValues);

        rotOffsetX = matrixValues[Matrix.MTRANS_X];
        rotOffsetY = matrixValues[Matrix.MTRANS_Y];

        posX = rotOffsetX + startPosX;
        posY = rotOffsetY + startPosY;

        if (positionListener != null) {
            positionListener.onPosition(getId(), posX, posY);
        }
    }

    /**
     * angularVelocity is the cross product of the touch-to-pivot vector and the movement, and its
     * sign gives the turn direction. angularSpeed is the movement length over 10, capped at 720,
     * so a move of (30, 40) gives 5.
     */
    public void computeSpin(Vector2 startPosition, Vector2 xy, Vector2 posDiff) {
        Vector2 pivotDelta = new Vector2(pivotX - xy.x, pivotY - xy.y);
        Vector2 posDiffV = new Vector2(posDiff.x, posDiff.y);
        angularVelocity = pivotDelta.x * posDiffV.y - pivotDelta.y * posDiffV.x;

        angularSpeed = (float) Math.min(720, Math.sqrt(posDiff.x * posDiff.x + posDiff.y * posDiff.y) / 10.0);
    }

    /**
     * Requires saveStart before the drag. With unit-length directions, rotated holds the cosine
     * and sine of the angle from the start touch to the current touch about the pivot. The saved
     * position is turned by that angle at its original distance. For example, pivot (0, 0), start
     * touch (10, 0), current touch (0, 10) and saved position (5, 0) give (0, 5).
     */
    public void dragRotate(Vector2 startPosition, Vector2 xy) {
        if (startPosition == null || xy == null) return;

        Vector2 dxy = new Vector2(xy.x - pivotX, xy.y - pivotY);
        dxy.normalize();
        Vector2 dsp = new Vector2(startPosition.x - pivotX, startPosition.y - pivotY);
        dsp.normalize();

        Vector2 rotated = new Vector2(dsp.x * dxy.x + dsp.y * dxy.y, -dsp.y * dxy.x + dsp.x * dxy.y);

        Vector2 location = new Vector2(savedPosX - pivotX, savedPosY - pivotY);

        float len = location.length();
        location.normalize();

        Vector2 location2 = new Vector2(location.x * rotated.x - location.y * rotated.y, location.y * rotated.x + location.x * rotated.y);
        location2.scale(len);

        location2.x += pivotX;
        location2.y += pivotY;

        posX = location2.x;
        posY = location2.y;

        reposition();

        if (positionListener != null) {
            positionListener.onPosition(getId(), posX, posY);
        }
    }

    public void saveStart() {
        savedPosX = posX;
        savedPosY = posY;
    }

    public void setPivot(float x, float y) {
        pivotX = x;
        pivotY = y;
    }

    public float getPosXa() {
        return rotOffsetX;
    }

    public float getPosYa() {
        return rotOffsetY;
    }

    public void enableSingleLine() {
        singleLineEnabled = true;
    }

    public void disableSingleLine() {
        singleLineEnabled = false;
    }

    public void setSingleLine(boolean singleLine) {
        singleLineEnabled = singleLine;
    }

    public void setOutline(int outlineColor) {
        this.hasOutline = true;
        this.outlineColor = outlineColor;

        setOutlineWidth(1);
    }

    public String getText() {
        return text;
    }

    private float getScaledWidth() {
        return viewWidth * scale;
    }

    private float getScaledHeight() {
        return viewHeight * scale;
    }

    /**
     * Returns the smallest size at which every segment fits its own box, but never below
     * minTextSize, e.g. 25 for segments fitting at 40 and 25. With layout false it returns
     * minTextSize unmeasured, and if every segment is skipped it returns maxTextSize. Measuring
     * overwrites text, singleLine, lines and the paints' typeface with the last measured segment's
     * values. Setting the view's text to that segment's string afterwards is therefore ignored as
     * unchanged.
     */
    public float fitTextSegments(boolean layout, float defaultTextSize, TextSegment[] segments) {
        if (!layout) return minTextSize;

        float minSize = maxTextSize;

        float[] s = new float[segments.length];

        for (int i = 0; i < segments.length; i++) {
            TextSegment segment = segments[i];

            setTypeface(segment.typeface);

            String text = segment.t;
            float w = segment.w * defaultTextSize;
            float h = segment.h * defaultTextSize;
            boolean wr = segment.wr;

            // Segments with no text or a zero box are skipped and do not lower the result.
            if (text == null || w == 0 || h == 0) {
                continue;
            }

            this.text = text;
            singleLine = !(text.contains("\n") && !wr);

            if (singleLine) {
                lines = new String[] { "" };

                lineWidths = new float[] { 0 };
                lineLefts = new float[] { 0 };

                textHeight = 0;
            } else {
                lines = text.split("\\r?\\n");

                lineWidths = new float[lines.length];
                lineLefts = new float[lines.length];
            }

            layoutRect.right = w - 2;
            layoutRect.bottom = h - 2;

            float fitSize = fitTextSize(minTextSize, maxTextSize, layoutRect);

            s[i] = fitSize;
            minSize = Math.min(minSize, fitSize);
        }

        return Math.max(minSize, minTextSize);
    }
}
