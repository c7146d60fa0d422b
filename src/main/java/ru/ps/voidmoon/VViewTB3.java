/*
 * A three-state label in which selected picks which of three strings and colors is shown.
 * selectNext cycles the index and setSelected sets it directly. setTextWithChecked or refreshText
 * then displays the matching label through setTextOpt, which refits the size. Changing the index
 * alone does not change the text.
 */
package ru.ps.voidmoon;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

public class VViewTB3 extends VView {
    private String[] labels = new String[] { "OFF", "ON", "ON1" };
    private int[] labelColors = new int[] { 0xff000000, 0xff000000, 0xff000000 };

    private int selected = 0;

    public VViewTB3(Context context) {
        super(context);

        initPaints();
    }

    public VViewTB3(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public VViewTB3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    @TargetApi(21)
    public VViewTB3(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initPaints();
    }

    public void setLabels(String off, String on, String on1) {
        labels[0] = off;
        labels[1] = on;
        labels[2] = on1;
    }

    public void setLabelColors(int offColor, int onColor, int on1Color) {
        labelColors[0] = offColor;
        labelColors[1] = onColor;
        labelColors[2] = on1Color;
    }

    /**
     * Sets all three state colors, so later state changes keep this color.
     */
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        setLabelColors(color, color, color);
    }

    public void setTextOff(boolean layout) {
        super.setTextColor(labelColors[0]);
        setTextOpt(layout, labels[0]);
    }

    public void setTextOn(boolean layout) {
        super.setTextColor(labelColors[1]);
        setTextOpt(layout, labels[1]);
    }

    public void setTextOn1(boolean layout) {
        super.setTextColor(labelColors[2]);
        setTextOpt(layout, labels[2]);
    }

    public void refreshText() {
        setTextWithChecked(false);
    }

    /**
     * Indexes outside 0 to 2 match no case and leave the text as it is.
     */
    public void setTextWithChecked(boolean layout) {
        switch (selected) {
            case 0:
                setTextOff(layout);
                break;
            case 1:
                setTextOn(layout);
                break;
            case 2:
                setTextOn1(layout);
                break;
        }
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Wraps after 2 (0, 1, 2, 0) and only changes the index; call refreshText to show the new
     * label.
     */
    public int selectNext() {
        selected = (selected + 1) % 3;
        return getSelected();
    }
}
