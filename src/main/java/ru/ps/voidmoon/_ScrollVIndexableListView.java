/*
 * ListView that can draw its own section index scroller over the list and turns single taps on
 * rows into short toasts of the row's text. Fast scrolling goes through a SectionScroller instead
 * of the platform's: setFastScrollEnabled creates or drops it, and draw, onTouchEvent, setAdapter
 * and onSizeChanged forward to it when it exists. Taps are found by a GestureDetector created on
 * first touch. settattva and setShowText choose which row views are read. In tattva mode a tap
 * also toggles the expanded position, exposed through getExpandedID, and redraws the rows.
 */
package ru.ps.voidmoon;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class _ScrollVIndexableListView extends ListView {
	
	
  /**
   * Kept apart from the platform flag; the overridden isFastScrollEnabled reports this one.
   */
  private boolean fastScrollEnabled = false;
  /**
   * Exists only while fast scrolling is on, so each forwarding method checks it for null.
   */
  private SectionScroller indexScroller = null;
  private Context context;
  private GestureDetector gestureDetector = null;

  private boolean tattvaMode = false;
  private boolean showText = false;
  /**
   * Adapter position of the expanded row, or -1 for none.
   */
  private int expandedId = -1;

  public _ScrollVIndexableListView(Context context) {
    super(context);
    this.context = context;
    init();
  }

  public _ScrollVIndexableListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    init();
  }

  public _ScrollVIndexableListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    init();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public _ScrollVIndexableListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    this.context = context;
    init();
  }

  @Override
  public boolean isFastScrollEnabled() {
    return this.fastScrollEnabled;
  }

  @Override
  public void setFastScrollEnabled(boolean enabled) {
    // Enabling twice keeps the existing scroller; disabling hides it before dropping it.
    this.fastScrollEnabled = enabled;
    if (this.fastScrollEnabled) {
      if (this.indexScroller == null) {
        this.indexScroller = new SectionScroller(this.context, this);
      }
    } else {
      if (this.indexScroller != null) {
        this.indexScroller.hide();
        this.indexScroller = null;
      }
    }
  }

   @Override
  public void draw(Canvas canvas) {
    // Drawn after the list so the index sits on top of the rows.
    super.draw(canvas);
    if (this.indexScroller != null) {
      this.indexScroller.draw(canvas);
    }
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent event) {
    // The scroller sees the event first; if it consumes it, neither the detector nor the list gets
    // it.
    if (this.indexScroller != null && this.indexScroller.onTouch(event)) {
      return true;
    }

    if (gestureDetector == null) {
      gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          // A fling reveals the index scroller.
          if (_ScrollVIndexableListView.this.indexScroller != null) {
            _ScrollVIndexableListView.this.indexScroller.show();
          }
          return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	// pointToPosition gives -1 off any row. Subtracting the first visible position gives
        	// the child index: position 12 with first visible 10 is child 2.
        	int position = pointToPosition((int)e.getX(), (int)e.getY());
        	if (position >= 0) { 
        		int visiblePosition = position - getFirstVisiblePosition();
        		View view = getChildAt(visiblePosition);
        		if (view != null) {
        			// With showText on, this toast and the mode-specific toast below can both
        			// appear for one tap.
        			if (showText) {
        				VView tv = (VView) view.findViewById(R.id.showtxt);
        				String str = tv.getText().trim();    				
        				Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
        			} 
        			if (!tattvaMode) {
        				VView img = (VView) view.findViewById(R.id.zod_t);
        				VView tv = (VView) view.findViewById(R.id.showtxt);
        				String str = tv.getText().trim();
        				// The image's tag must be an Integer; rows tagged TAG_8NONE get no toast.
        				int tag = (Integer) img.getTag();
        				if (tag != R.id.TAG_8NONE) {
        					Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
        				}
        			} else {
        				VView img = (VView) view.findViewById(R.id.planet_t);
        				VView tv = (VView) view.findViewById(R.id.showtattva);
        				String str = tv.getText().trim();
        				int tag = (Integer) img.getTag();
        				if (tag != R.id.TAG_8NONE) {
        					Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
        				}
        				// tapping the expanded row again collapses it
        				if (expandedId != position) 
        					expandedId = position;
        				else 
        					expandedId = -1;
        				// Rebuilds every visible row so they can reflect the new expandedId.
        				_ScrollVIndexableListView.this.invalidateViews();
        			}
        		}
        	}        	
            return super.onSingleTapConfirmed(e);
        }		
      });
    }
    // The detector sees each event the scroller did not take, and the list still handles it, so
    // scrolling keeps working.
    gestureDetector.onTouchEvent(event);
    return super.onTouchEvent(event);
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    // Forwarded only when a scroller already exists.
    super.setAdapter(adapter);
    if (this.indexScroller != null) {
      this.indexScroller.setAdapter(adapter);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (this.indexScroller != null) {
      // The scroller gets both the new and old sizes to lay itself out.
      this.indexScroller.setBounds(w, h, oldw, oldh);
    }
  }

  public void settattva(boolean b){
  	tattvaMode = b;
  }
  public void setShowText(boolean b){
  	showText = b;
  }
  public void clearExpanded(){
  	// Does not redraw; the caller must invalidate to show the change.
  	expandedId = -1;
  }
  public int getExpandedID(){
  	return expandedId;
  }
 @Override
  public boolean onInterceptTouchEvent(MotionEvent event){
 	// Intercepting every touch sends all events to this view's onTouchEvent, so row children never
 	// get them and taps are handled here.
 	return true;
  }
  private void init() {
  }
  
}
