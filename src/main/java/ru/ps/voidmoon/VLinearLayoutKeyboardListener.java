/*
 * A LinearLayout that guesses when the soft keyboard is shown or hidden from changes in its height
 * during measurement, and tells registered listeners. A proposed height smaller than the current
 * one reports the keyboard shown, a larger one reports it hidden, and an equal one reports
 * nothing. Listeners run synchronously, in the order they were added, inside onMeasure before the
 * normal measurement.
 */
package ru.ps.voidmoon;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class VLinearLayoutKeyboardListener extends LinearLayout {

    public static interface KeyboardListener {
        public void onKeyboardShown(int oldHeight, int newHeight);

        public void onKeyboardHidden(int oldHeight, int newHeight);
    }

    /**
     * Duplicates are allowed: a listener added twice is called twice, and remove takes out only
     * its first occurrence.
     */
    private ArrayList<KeyboardListener> listeners = new ArrayList<>();

    public void addKeyboardListener(KeyboardListener listener) {
        listeners.add(listener);
    }

    public void removeKeyboardListener(KeyboardListener listener) {
        listeners.remove(listener);
    }

    @TargetApi(21)
    public VLinearLayoutKeyboardListener(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public VLinearLayoutKeyboardListener(Context context) {
        super(context);

    }

    public VLinearLayoutKeyboardListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public VLinearLayoutKeyboardListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: current height 1800 and proposed 1100 call onKeyboardShown(1800, 1100). On the
        // first measure getHeight is 0, so any positive proposed height reports the keyboard
        // hidden.
        final int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
        final int actualHeight = getHeight();
        if (actualHeight > proposedheight) {
            notifyKeyboardShown(actualHeight, proposedheight);
        } else if (actualHeight < proposedheight) {
            notifyKeyboardHidden(actualHeight, proposedheight);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void notifyKeyboardHidden(int actualHeight, int proposedheight) {
        for (KeyboardListener l : listeners) {
            l.onKeyboardHidden(actualHeight, proposedheight);
        }
    }

    private void notifyKeyboardShown(int actualHeight, int proposedheight) {
        for (KeyboardListener l : listeners) {
            l.onKeyboardShown(actualHeight, proposedheight);
        }
    }
}
