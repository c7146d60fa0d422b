/*
 * Draws a section-index strip over the right edge of a ListView and lets the user drag on it to
 * jump between the adapter's sections. A four-value state field (idle, showing, visible, hiding)
 * and a Handler that re-posts a single message every 10 ms animate alpha, which draw reads; each
 * animation step invalidates the list. show starts a fade-in, hide and a lifted finger start the
 * fade-out, and onTouch moves the selection. bounds stays null until setBounds, so setBounds must
 * run before the strip is shown or touched.
 */
package ru.ps.voidmoon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

public class SectionScroller {
    private RectF bounds;
    private int state = 0;
    private final int IDLE = 0;
    private final int SHOWING = 1;
    private final int VISIBLE = 2;
    private final int HIDING = 3;
    private int width, height;
    /**
     * Opacity multiplier from 0 to 1, stepped by the handler and applied to the background and the
     * letters in draw.
     */
    private float alpha;

    private float sectionWidth;
    private float margin;
    private float padding;
    private float density;
    private float scaledDensity;

    /**
     * -1 means no section is picked; a drag sets it, lifting the finger resets it, and draw shows
     * the large label only while it is 0 or more.
     */
    private int selectedSection = -1;
    private boolean dragging = false;

    private ListView listView = null;
    private SectionIndexer indexer = null;
    private String[] sections = null;

    public SectionScroller(Context context, ListView listView)
    {
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        this.listView = listView;
        setAdapter(this.listView.getAdapter());

        // Sizes are dp converted to pixels; at density 2 the strip is 180 px wide with a 20 px
        // margin.
        sectionWidth = 90 * density;
        margin = 10 * density;
        padding = 5 * density;
    }

    public void draw(Canvas canvas) {

        if (state == IDLE) return;

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // The background peaks at alpha 64 of 255 at full opacity.
        paint.setAlpha((int)(64 * alpha));
        paint.setAntiAlias(true);
        canvas.drawRoundRect(bounds, 5 * density, 5 * density, paint);

        // With no sections only the background is drawn.
        if (sections == null || sections.length <= 0) return;

        if (selectedSection >= 0) {

            Paint darkPaint = new Paint();
            darkPaint.setColor(Color.BLACK);
            darkPaint.setAlpha(96);
            darkPaint.setAntiAlias(true);
            darkPaint.setShadowLayer(3.0f, 0.0f, 0.0f, Color.argb(64, 0, 0, 0));

            Paint linePaint = new Paint();
            linePaint.setColor(Color.WHITE);
            linePaint.setAntiAlias(true);
            linePaint.setTextSize(40 * scaledDensity);

            float width = linePaint.measureText(sections[selectedSection]);
            float height = padding * 2 + linePaint.descent() - linePaint.ascent();
            // The local width and height shadow the fields, so this.width and this.height are the
            // list size and the label box is centred in the list.
            RectF rect = new RectF((this.width - width) / 2, (this.height - height) / 2, (this.width - width) / 2 + width, (this.height - height) / 2 + height);
            canvas.drawRoundRect(rect, 5 * density, 5 * density, darkPaint);
            canvas.drawText(sections[selectedSection], rect.left - 1, rect.top + padding - linePaint.ascent() + 1, linePaint);
        }

        Paint sectionPaint = new Paint();
        sectionPaint.setColor(Color.WHITE);
        sectionPaint.setAlpha((int)(255 * alpha));
        sectionPaint.setAntiAlias(true);
        sectionPaint.setTextSize(12 * scaledDensity);

        // Letters share the strip height minus both margins evenly; for a 500 px strip, 20 px
        // margins and 26 sections each slot is (500-40)/26 ≈ 17.7 px, and offsetY centres the text
        // line inside it.
        float stepY = (bounds.height() - 2 * margin) / sections.length;

        float temp = sectionPaint.descent() - sectionPaint.ascent();
        float offsetY = (stepY - temp) / 2;

        for (int i = 0; i < sections.length; i++)
        {
            temp = sectionPaint.measureText(sections[i]);
            float offsetX = (sectionWidth - temp) / 2;
            canvas.drawText(sections[i], bounds.left + offsetX, bounds.top + margin + i * stepY + offsetY - sectionPaint.ascent(), sectionPaint);
        }
    }

    public boolean onTouch(MotionEvent me)
    {
        switch (me.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Only a touch inside the strip while it is on screen starts a drag; VISIBLE
                // cancels the pending tick, so the strip stays up until the finger lifts.
                if (state != IDLE && isInside(me.getX(), me.getY())) {

                    setState(VISIBLE);
                    dragging = true;

                    selectedSection = getSectionIndex(me.getY());
                    listView.setSelection(indexer.getPositionForSection(selectedSection));

                    return true;
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            {
                if (dragging) {
                    dragging = false;
                    selectedSection = -1;
                }

                // Lifting the finger starts the 3 s wait before fading out.
                if (state == VISIBLE) {
                    setState(HIDING);
                }
            }
            break;

            case MotionEvent.ACTION_MOVE:
            {
                if (dragging) {
                    if (isInside(me.getX(), me.getY())) {
                        selectedSection = getSectionIndex(me.getY());
                        listView.setSelection(indexer.getPositionForSection(selectedSection));
                    }
                    // Moves outside the strip keep the last selection but are still consumed while
                    // dragging.
                    return true;
                }
            }
            break;
        }

        // Everything else returns false so the list can handle it.
        return false;
    }

    public void setBounds(int listWidth, int listHeight, int oldWidth, int oldHeight) {

        width = listWidth;
        height = listHeight;
        // A strip sectionWidth wide, inset by margin from the right, top and bottom edges.
        bounds = new RectF(listWidth - margin - sectionWidth, margin, listWidth - margin, listHeight - margin);
    }

    public void show() {
        if (state == IDLE) {
            setState(SHOWING);
        }
        else if (state == HIDING) {
            setState(HIDING);
        }
    }

    public void hide() {
        if (state == VISIBLE) {
            setState(HIDING);
        }
    }

    public void setAdapter(Adapter adapter) {
        // Other adapters leave the earlier indexer and sections unchanged; getSections must return
        // a String[] at runtime or the cast throws ClassCastException.
        if (adapter instanceof SectionIndexer) {
            indexer = (SectionIndexer)adapter;
            sections = (String[])indexer.getSections();
        }
    }

    private void setState(int state) {
        if (state < IDLE || state > HIDING) return ;

        this.state = state;

        switch (this.state) {
        case IDLE:
            handler.removeMessages(0);
            break;
        case SHOWING:
            alpha = 0;
            sendDelayed(0);
            break;
        case VISIBLE:
            handler.removeMessages(0);
            break;
        case HIDING:
            alpha = 1;
            sendDelayed(3000);
            break;
        }
    }

    private boolean isInside(float x, float y)
    {
        // Tests only the left edge and the vertical span, so the right margin past the strip also
        // counts as inside.
        return (x >= bounds.left && y >= bounds.top && y <= bounds.top + bounds.height());
    }

    private int getSectionIndex(float y)
    {
        if (sections == null || sections.length == 0) return 0;
        if (y < bounds.top + margin) return 0;
        if (y >= bounds.top + bounds.height() - margin) return sections.length - 1;
        // With 17.7 px slots, a y 40 px below the top margin gives 40 / 17.7 = 2.26, truncated to
        // section 2; the two checks above clamp the margins to the first and last section.
        return (int)(((y - bounds.top - margin) / ((bounds.height() - 2 * margin) / sections.length)));
    }

    private void sendDelayed(long delay) {
        // Clearing message 0 first keeps at most one tick queued.
        handler.removeMessages(0);
        handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
    }

    /**
     * The no-argument constructor binds it to the Looper of the thread that builds the scroller,
     * so construction must happen on a thread with a Looper.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (state) {

                case SHOWING:

                    // Each tick closes 20% of the gap to 1 (0.2, 0.36, 0.49, ...); after 11 ticks,
                    // about 110 ms, alpha passes 0.9 and snaps to 1.
                    alpha += (1 - alpha) * 0.2;

                    if (alpha > 0.9) {
                        alpha = 1;
                        setState(VISIBLE);
                    }

                    listView.invalidate();
                    sendDelayed(10);
                    break;

                // Reached one tick after fully showing, because the branch above queues another
                // message after setState(VISIBLE) cleared the queue; this starts the 3 s wait.
                case VISIBLE:
                    setState(HIDING);
                    break;

                case HIDING:

                    // Each tick removes 20% of alpha; from 1 it drops below 0.1 after 11 ticks and
                    // the strip goes idle, and the tick still queued after that matches no case
                    // and stops.
                    alpha -= alpha * 0.2;

                    if (alpha < 0.1) {
                        alpha = 0;
                        setState(IDLE);
                    }

                    listView.invalidate();
                    sendDelayed(10);
                    break;
            }
        }
    };
}
