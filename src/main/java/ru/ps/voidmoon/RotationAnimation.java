/*
 * Rotates either a VImageView or a VView, whichever constructor was used. On each frame it pushes
 * an eased angle into the target and translates to the target's position. Cancelling marks the
 * animation paused, and getTransformation then keeps moving the start time forward so the elapsed
 * time, and thus the angle, stays frozen.
 */
package ru.ps.voidmoon;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class RotationAnimation extends Animation {

	private VImageView imageTarget;
	private float from;
	private float to;
	private long pauseOffset = 0;
	private boolean paused = false;
	private VView viewTarget;

	public RotationAnimation(VImageView target, float from, float to){
		super();
		imageTarget = target;
		setRange(from,to);
	}

	public RotationAnimation(VView target, float from, float to){
		super();
		viewTarget = target;
		setRange(from,to);
	}

	@Override
	public boolean getTransformation (long currentTime, Transformation outTransformation){
		if(paused && pauseOffset == 0) {
			// The elapsed time is captured once, on the first paused frame.
			pauseOffset = currentTime - this.getStartTime();
		}
		if(paused){
			this.setStartTime(currentTime - pauseOffset);
		}
		return super.getTransformation(currentTime, outTransformation);
	}

	public void start(){
		if(imageTarget != null)
			imageTarget.startAnimation(this);
		else if(viewTarget != null)
			viewTarget.startAnimation(this);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// Square-root easing moves fast early and then slows: at interpolatedTime 0.25 the
		// coefficient is 0.5, so a range of 0 to 360 gives 180.
		double coeff = Math.sqrt(interpolatedTime);
		float val = (float) (from + (to-from) * coeff);
		if(imageTarget != null){
			imageTarget.setRotationAnim(val);
			t.getMatrix().setTranslate(imageTarget.getPosXa(), imageTarget.getPosYa());
		} else if(viewTarget != null){
			viewTarget.setRotationAnim(val);
			t.getMatrix().setTranslate(viewTarget.getPosXa(), viewTarget.getPosYa());
		}
	}

	public void setRange(float from, float to) {
		this.from = from;
		this.to = to;
	}

	@Override
	public void cancel() {
		paused = true;
		super.cancel();
	}

}
