/*
 * A two-state label that shows one of two stored strings, each with its own color, according to a
 * checked flag. setLabels and setLabelColors fill the pairs, and setChecked only records the
 * state. setTextWithChecked or refreshText then shows the matching label through setTextOpt, which
 * refits the text size.
 */
package ru.ps.voidmoon;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

public class VViewTB extends VView {
    private String[] labels = new String[] { "OFF", "ON" };
    private int[] labelColors = new int[] { 0xff000000, 0xff000000 };

    private boolean checked = false;

    public VViewTB(Context context) {
        super(context);

        initPaints();
    }

    public VViewTB(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public VViewTB(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    @TargetApi(21)
    public VViewTB(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initPaints();
    }

    public void setLabels(String off, String on) {
        labels[0] = off;
        labels[1] = on;
    }

    public void setLabelColors(int offColor, int onColor) {
        labelColors[0] = offColor;
        labelColors[1] = onColor;
    }

    /**
     * Also sets both state colors, so a later setTextOff or setTextOn does not bring back an older
     * color.
     */
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        setLabelColors(color, color);
    }

    /**
     * Calls the parent's setTextColor directly so the stored label colors are not overwritten.
     */
    public void setTextOff(boolean layout) {
        super.setTextColor(labelColors[0]);
        setTextOpt(layout, labels[0]);
    }

    public void setTextOn(boolean layout) {
        super.setTextColor(labelColors[1]);
        setTextOpt(layout, labels[1]);
    }

    /**
     * Shows the label for the current state without repositioning.
     */
    public void refreshText() {
        setTextWithChecked(false);
    }

    public void setTextWithChecked(boolean layout) {
        if (checked) {
            setTextOn(layout);
        } else {
            setTextOff(layout);
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
