/*
 * Moves a zoom image view from an origin toward a target point, working with offsets relative to
 * the origin. Each frame passes the absolute position to the view and writes the offset into the
 * transformation matrix.
 */
package ru.ps.voidmoon;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ZoomTranslateAnimation extends Animation {
	// endPos is kept relative to origin
	private Vector2 startPos;
	private Vector2 endPos;
	private Vector2 origin;
	
	private VImageViewZoom imageView;
	
	public ZoomTranslateAnimation(final VImageViewZoom imageView, 
			final Vector2 origin, 
			final Vector2 endPos) {
		super();
		setup(origin, endPos);
		this.imageView = imageView;
	}
	
	/**
	 * startPos is replaced by a new default Vector2 on each setup, while setTarget changes only
	 * the target and keeps the origin.
	 */
	public void setup(final Vector2 origin, final Vector2 endPos) {
		this.origin = origin;
		startPos = new Vector2();
		this.endPos = endPos.minus(this.origin);
	}
	
	public void setTarget(final Vector2 endPos) {
		this.endPos = endPos.minus(this.origin);
	}
	
	public void start() {
		imageView.startAnimation(this);
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
	        super.applyTransformation(interpolatedTime, t);
	        // Taking the square root of the time eases the motion out, so a quarter of the
	        // duration already covers half the distance.
	        Vector2 interp = Vector2.interpolate(startPos, endPos, (float)Math.sqrt(interpolatedTime));
	        imageView.setTranslationAnim(interp.plus(origin));
	        t.getMatrix().setTranslate(interp.x, interp.y);
	}
}
