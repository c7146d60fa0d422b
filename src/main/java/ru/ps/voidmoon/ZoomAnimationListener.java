/*
 * When an animation it listens to ends, tells the zoom image view to cancel its animation with
 * argument 1; start and repeat events are ignored.
 */
package ru.ps.voidmoon;

import android.view.animation.Animation;

public class ZoomAnimationListener implements Animation.AnimationListener {
	private VImageViewZoom imageView;
	public ZoomAnimationListener(final VImageViewZoom imageView) {
		this.imageView = imageView;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		imageView.cancelAnimation(1);
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

}
