/*
 * A GridView whose size and position are set from code rather than by layout. setSizeAndOffset
 * only stores width, height and offset. setOffset or refreshLayout then writes them into the
 * layout params. The offset goes into the left and top margins and its negation into the right and
 * bottom margins, so the grid shifts while keeping its set size. Only RelativeLayout, LinearLayout
 * and FrameLayout params are updated; other params are left as they are.
 */
package ru.ps.voidmoon;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class VGridView extends GridView {
    @TargetApi(21)
    public VGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
        applyLayoutParams(x, y);
    }

    public void refreshLayout() {
        setOffset(offsetX, offsetY);
    }

    /**
     * Example: x 40 and y -10 give margins 40, -10, -40, 10. Width and height are truncated to int
     * and stay 0 until setSizeAndOffset is called.
     */
    public void applyLayoutParams(float x, float y) {
        if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lpg = (RelativeLayout.LayoutParams) getLayoutParams();
            lpg.width = (int) width;
            lpg.height = (int) height;
            lpg.setMargins((int) x, (int) y, (int) -(x), (int) -(y));
            setLayoutParams(lpg);
        } else if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lpg = (LinearLayout.LayoutParams) getLayoutParams();
            lpg.width = (int) width;
            lpg.height = (int) height;
            lpg.setMargins((int) x, (int) y, (int) -(x), (int) -(y));
            setLayoutParams(lpg);
        } else if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lpg = (FrameLayout.LayoutParams) getLayoutParams();
            lpg.width = (int) width;
            lpg.height = (int) height;
            lpg.setMargins((int) x, (int) y, (int) -(x), (int) -(y));
            setLayoutParams(lpg);
        }
    }

    /**
     * Stored values that refreshLayout reapplies.
     */
    private float width = 0.0F, height = 0.0F, offsetX = 0.0F, offsetY = 0.0F;

    /**
     * Changes nothing on screen; call refreshLayout afterwards to apply.
     */
    public void setSizeAndOffset(float x, float y, float w, float h) {
        offsetX = x;
        offsetY = y;
        width = w;
        height = h;
    }

    public VGridView(Context context) {
        super(context);
        init(context);
    }

    public VGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
    }
}
