/*
 * An ImageView placed inside a RelativeLayout through margins. It keeps a logical position (posX,
 * posY) that marks its centre when centered is set and its top-left corner otherwise. It can be
 * dragged around a pivot by calling saveCurrentPosition and then rotateBetween. It can be spun
 * with setSpin and startAnimation, and setRotationAnim places it for a given angle. While
 * animating is true, margin updates are skipped, so positions only reach the PositionListener,
 * which gets the view id and the new position.
 */
package ru.ps.voidmoon;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class VImageView extends ImageView {
    /**
     * True from startAnimation until cancelAnimation; while true applyMargins does nothing.
     */
    private boolean animating = false;
    /**
     * Multiplies imageWidth and imageHeight for both the layout size and the centring offset.
     */
    private float scale = 1.0F;

    private int imageWidth;

    private int imageHeight;

    private float posX;
    private float posY;

    private boolean centered;
    private float pivotX;
    private float pivotY;

    /**
     * The sign of spinDirection picks the spin direction; spinRadius is the size of the end angle
     * in degrees, capped at 720.
     */
    private float spinDirection;
    private float spinRadius;

    /**
     * Position captured by saveCurrentPosition. rotateBetween always rotates from here, so
     * repeated calls during one drag don't add up.
     */
    private float savedX;
    private float savedY;



    private PositionListener positionListener;

    public VImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void refreshPosition() {
        setPosition(posX, posY);
    }

    /**
     * When centered, the margins are the position minus half the scaled size; for example a 100 by
     * 60 image at scale 1 placed at (200, 100) gets margins 150 and 70.
     */
    public void setPosition(float x, float y) {
        posX = x;
        posY = y;
        boolean center = centered;
        int[] scaledSize = new int[]{getScaledWidth(), getScaledHeight()};
        int cx = center ? scaledSize[0] / 2 : 0;
        int cy = center ? scaledSize[1] / 2 : 0;
        x -= cx;
        y -= cy;
        applyMargins(x, y);

    }

    /**
     * Always centres the image on (x, y).
     */
    public void setBounds(float x, float y, float width, float height, float scale) {
        applyBounds(x, y, (int) width, (int) height, true, scale);
    }

    /**
     * Margins are applied first from the new size. Then width and height are written straight into
     * the existing params object without a further setLayoutParams call.
     */
    private void applyBounds(float x, float y, int width, int height, boolean centered, float scale) {
        this.scale = scale;
        posX = x;
        posY = y;
        imageWidth = width;
        imageHeight = height;
        this.centered = centered;
        int[] scaledSize = new int[]{getScaledWidth(), getScaledHeight()};
        int cx = this.centered ? scaledSize[0] / 2 : 0;
        int cy = this.centered ? scaledSize[1] / 2 : 0;
        applyMargins(posX - cx, posY - cy);
        getLayoutParams().width = getScaledWidth();
        getLayoutParams().height = getScaledHeight();
    }

    public void setBoundsAndPivot(float x, float y, int width, int height, boolean centered, float pivX, float pivY, PositionListener pl) {
        positionListener = pl;
        applyBounds(x, y, width, height, centered, 1.0F);
        setPivot(pivX, pivY);
    }

    public void setShadow(boolean shadow) {

    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public void setGone(boolean show) {
        if (!show) {
            hide();
        } else {
            show();
        }
    }

    public VImageView(Context context) {
        super(context);
    }

    public VImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(21)
    public VImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private RotationAnimation animation;

    private float startX;
    private float startY;


    /**
     * The parent must supply RelativeLayout.LayoutParams, or the cast throws ClassCastException.
     */
    private void applyMargins(float x, float y) {
        if (animating) {
            return;
        }

        RelativeLayout.LayoutParams lpg = (RelativeLayout.LayoutParams) getLayoutParams();
        lpg.setMargins((int) x, (int) y, (int) -(x), (int) -(y));
        setLayoutParams(lpg);
    }


    public void setPivot(float x, float y) {
        pivotX = x;
        pivotY = y;
    }

    public float getPivotXm() {
        return pivotX;
    }

    public float getPivotYm() {
        return pivotY;
    }

    /**
     * False while an animation may be running; cancelAnimation only touches the animation when
     * this is false.
     */
    private boolean idle = true;

    private final float[] matrixValues = new float[9];

    // mode 1 also resets the animation; any positive mode drops it
    private void cancelAnimation(int i) {
        // Exceptions from cancel or reset are ignored. The idle and animating flags are still
        // reset, and the position is reapplied now that margins are allowed again.
        try {
            if (!idle) {
                animation.cancel();
                if (i == 1) animation.reset();
                clearAnimation();
            }
        } catch (Exception e) {

        }
        idle = true;
        animating = false;
        refreshPosition();
        if (i > 0) animation = null;

    }

    public void stopAnimation(int a) {
        // Cleared first so that cancelAnimation actually cancels even when the view was marked
        // idle.
        idle = false;
        try {
            if (animation != null) {
                cancelAnimation(a);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the cosine and sine of the angle from A1 to A2 about the pivot (dot and cross product
     * of the unit vectors) and turns the saved position by it, keeping its distance. Example:
     * pivot (0, 0), A1 (1, 0), A2 (0, 1) gives 90 degrees, and saved (2, 0) becomes (0, 2).
     */
    public void rotateBetween(Vector2 A1, Vector2 A2) {
        if (A1 == null || A2 == null) return;
        Vector2 A2n = new Vector2(A2.x - pivotX, A2.y - pivotY);
        A2n.normalize();
        Vector2 A1n = new Vector2(A1.x - pivotX, A1.y - pivotY);
        A1n.normalize();
        Vector2 cosn = new Vector2(A1n.x * A2n.x + A1n.y * A2n.y, -A1n.y * A2n.x + A1n.x * A2n.y);
        Vector2 old = new Vector2(savedX - pivotX, savedY - pivotY);
        float len = old.length();
        old.normalize();
        Vector2 newv = new Vector2(old.x * cosn.x - old.y * cosn.y, old.y * cosn.x + old.x * cosn.y);
        newv.scale(len);
        newv.x += pivotX;
        newv.y += pivotY;

        posX = newv.x;
        posY = newv.y;
        refreshPosition();

        if (positionListener != null) {
            positionListener.onPosition(getId(), posX, posY);
        }
    }

    public void saveCurrentPosition() {
        savedX = posX;
        savedY = posY;
    }

    /**
     * spinDirection is the cross product of (pivot minus C) and V. The end angle is the length of
     * V divided by 10: V (3000, 4000) gives 500 degrees, and a length of 10000 gives 1000, which
     * is capped to 720.
     */
    public void setSpin(Vector2 A, Vector2 C, Vector2 V) {
        Vector2 ca = new Vector2(pivotX - C.x, pivotY - C.y);
        Vector2 v = new Vector2(V.x, V.y);
        spinDirection = ca.x * v.y - ca.y * v.x;
        spinRadius = (float) Math.min(720, Math.sqrt(V.x * V.x + V.y * V.y) / 10.0);
    }

    private Matrix matrix = new Matrix();

    private float rotatedDx, rotatedDy;

    /**
     * The animation is built once with 5000 ms, no repeat and fill-after. Later calls cancel it in
     * mode 0, which keeps the object, and give it a new range. The start position saved here is
     * the base for setRotationAnim.
     */
    public void startAnimation() {
        if (animation == null) {
            animation = new RotationAnimation(this, 0, computeEndAngle());
            animation.setDuration(5000);
            animation.setRepeatCount(0);
            animation.setAnimationListener(new AnimationEndListener(this));
            animation.setFillAfter(true);
        } else {
            float newEnd = computeEndAngle();
            cancelAnimation(0);
            animation.setRange(0, newEnd);
        }
        this.animating = true;
        startX = posX;
        startY = posY;
        idle = false;
        animation.start();
    }


    /**
     * The translation of a rotation about (pivot minus start) is where the start point moves.
     * Example: start (0, 0), pivot (10, 0) and 180 degrees give (20, 0). Margins are not touched
     * here.
     */
    public void setRotationAnim(float degrees) {
        matrix.reset();
        matrix.setRotate(degrees, pivotX - startX, pivotY - startY);
        matrix.getValues(matrixValues);
        rotatedDx = matrixValues[Matrix.MTRANS_X];
        rotatedDy = matrixValues[Matrix.MTRANS_Y];
        posX = startX + rotatedDx;
        posY = startY + rotatedDy;
        if (positionListener != null) {
            positionListener.onPosition(getId(), posX, posY);
        }
    }

    private float computeEndAngle() {
        // A negative spinDirection gives a positive end angle.
        return (spinDirection < 0 ? 1 : -1) * spinRadius;
    }

    /**
     * Offset from the animation's start position, not an absolute position.
     */
    public float getPosXa() {
        return rotatedDx;
    }

    public float getPosYa() {
        return rotatedDy;
    }


    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    private int getScaledWidth() {
        return (int) (imageWidth * scale);
    }

    private int getScaledHeight() {
        return (int) (imageHeight * scale);
    }

    /**
     * Sets the position without updating the layout or the listener.
     */
    public void setPosRaw(Vector2 rel) {
        posX = rel.x;
        posY = rel.y;
    }
}
