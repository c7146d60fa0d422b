/*
 * Shows an AlertDialog for choosing a color in HSV form. Touches on a vertical hue strip and on a
 * saturation/brightness square write into the shared hsv array; each touch then moves that area's
 * marker and repaints the new-color swatch, while the old-color swatch keeps the starting color.
 * Placing the markers needs measured view sizes, so the first placement is done in a one-shot
 * pre-draw listener. The OK button reports getColor() to the listener.
 */
package ru.ps.voidmoon;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ColorPickerDialog {

    public interface ColorDialogListener {

        /**
         * The listener may be null, in which case every callback is skipped.
         */
        void onColorSelected(ColorPickerDialog dialog, int color);
        void onCancel(ColorPickerDialog dialog);

    }

    final AlertDialog dialog;
    final ColorDialogListener listener;
    final View hueView;
    final _ColorPickerAmbilWarnaKotak satBriView;
    final ImageView cursorView;
    final View oldColorView;
    final View newColorView;
    final ImageView targetView;
    final ViewGroup container;
    /**
     * The only color state: hue in degrees from 0 up to 360, saturation and value from 0 to 1.
     */
    final float[] hsv = new float[3];

    @SuppressLint("ClickableViewAccessibility")
    public ColorPickerDialog(Context context, int color, ColorDialogListener listener) {

        this.listener = listener;
        // Alpha is lost here, and HSVToColor later returns an opaque color, so a translucent
        // starting color comes back opaque.
        Color.colorToHSV(color, hsv);

        final View view = View.inflate(context, R.layout.vdialog, null);

        hueView = view.findViewById(R.id.ambilwarna_viewHue);
        satBriView = (_ColorPickerAmbilWarnaKotak) view.findViewById(R.id.ambilwarna_viewSatBri);
        cursorView = (ImageView) view.findViewById(R.id.ambilwarna_cursor);
        oldColorView = view.findViewById(R.id.ambilwarna_warnaLama);
        newColorView = view.findViewById(R.id.ambilwarna_warnaBaru);
        targetView = (ImageView) view.findViewById(R.id.ambilwarna_target);
        container = (ViewGroup) view.findViewById(R.id.ambilwarna_viewContainer);

        satBriView.setHue(getHue());
        oldColorView.setBackgroundColor(color);
        newColorView.setBackgroundColor(color);

        hueView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down, move and up all update the color; other actions return false and are not
                // consumed.
                if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {

                    float y = event.getY();
                    if(y < 0.f) y = 0.f;
                    // A touch below the strip is pulled just inside it, so the hue there stays
                    // slightly above 0 rather than reaching it.
                    if(y > hueView.getMeasuredHeight())
                        y = hueView.getMeasuredHeight() - 0.001f;
                    // Hue falls from the top: with a 360-pixel strip, y = 90 gives 270. The top
                    // edge gives 360, which is wrapped to 0.
                    float hue = 360.f - 360.f / hueView.getMeasuredHeight() * y;
                    if(hue == 360.f) hue = 0.f;
                    setHue(hue);

                    // update view
                    satBriView.setHue(getHue());
                    updateCursorPosition();
                    newColorView.setBackgroundColor(getColor());

                    return true;
                }
                return false;
            }
        });

        satBriView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {

                    float x = event.getX();
                    float y = event.getY();

                    if(x < 0.f) x = 0.f;
                    // Both axes are clamped to the view's bounds before mapping.
                    if(x > satBriView.getMeasuredWidth()) x = satBriView.getMeasuredWidth();
                    if(y < 0.f) y = 0.f;
                    if(y > satBriView.getMeasuredHeight()) y = satBriView.getMeasuredHeight();

                    setSaturation(1.f / satBriView.getMeasuredWidth() * x);
                    // Saturation grows to the right and value shrinks downward: on a 200 by 200
                    // square, x = 50 and y = 50 give saturation 0.25 and value 0.75. Hue is not
                    // changed here.
                    setValue(1.f - (1.f / satBriView.getMeasuredHeight() * y));

                    updateTargetPosition();
                    newColorView.setBackgroundColor(getColor());

                    return true;

                }

                return false;

            }
        });

        dialog = new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null) {
                            listener.onColorSelected(ColorPickerDialog.this, getColor());
                        }
                    }
                })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            // Cancel and dismissing the dialog both report through onCancel.
                            public void onClick(DialogInterface dialog, int which) {
                                if(listener != null) {
                                    listener.onCancel(ColorPickerDialog.this);
                                }
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if(listener != null) {
                            listener.onCancel(ColorPickerDialog.this);
                        }
                    }
                }).create();

        // Zero spacing lets the layout fill the dialog's content area edge to edge.
        dialog.setView(view, 0, 0, 0, 0);

        ViewTreeObserver vto = view.getViewTreeObserver();
        if(vto.isAlive()) {
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {

                    try {
                        updateCursorPosition();
                        updateTargetPosition();
                    } finally {
                        // Removed in finally so it runs only once even if an update throws;
                        // returning true lets the frame draw.
                        view.getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    return true;

                }
            });
        }

    }

    protected void updateCursorPosition() {

        // Inverse of the touch mapping: hue 270 on a 360-pixel strip gives y = 90. Hue 0 would
        // land at the bottom and is moved to the top, matching the wrap to 0 on touch.
        float y = hueView.getMeasuredHeight() - getHue() * hueView.getMeasuredHeight() / 360.f;
        if (y == hueView.getMeasuredHeight()) {
            y = 0.f;
        }

        // update cursor view position
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();

        // The margins center the marker on the point; container padding is subtracted because the
        // markers are placed inside that padding.
        layoutParams.leftMargin = (int) (hueView.getLeft()
                - Math.floor(cursorView.getMeasuredWidth() / 2)
                - container.getPaddingLeft());

        layoutParams.topMargin = (int) (hueView.getTop() + y
                - Math.floor(cursorView.getMeasuredHeight() / 2)
                - container.getPaddingTop());

        cursorView.setLayoutParams(layoutParams);

    }

    protected void updateTargetPosition() {

        // Inverse of the square's touch mapping, so a marker returns to where the color was
        // picked.
        float x = getSaturation() * satBriView.getMeasuredWidth();
        float y = (1.f - getValue()) * satBriView.getMeasuredHeight();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) targetView.getLayoutParams();

        layoutParams.leftMargin = (int) (satBriView.getLeft() + x
                - Math.floor(targetView.getMeasuredWidth() / 2)
                - container.getPaddingLeft());

        layoutParams.topMargin = (int) (satBriView.getTop() + y
                - Math.floor(targetView.getMeasuredHeight() / 2)
                - container.getPaddingTop());

        targetView.setLayoutParams(layoutParams);

    }

    private int getColor() {
        return Color.HSVToColor(hsv);
    }

    private float getHue() {
        return hsv[0];
    }

    private float getSaturation() {
        return hsv[1];
    }

    private float getValue() {
        return hsv[2];
    }

    private void setHue(float hue) {
        hsv[0] = hue;
    }

    private void setSaturation(float saturation) {
        hsv[1] = saturation;
    }

    private void setValue(float value) {
        hsv[2] = value;
    }

    public void show() {
        dialog.show();
    }

}
