/*
 * Forwards the end of an animation to the one view it was built with: a VImageView or VView is
 * stopped with code 2, and a VRelativeLayout gets stopBlink or stopPulse depending on hideOnEnd.
 * Start and repeat events are ignored.
 */
package ru.ps.voidmoon;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

public class AnimationEndListener implements AnimationListener {

	private VImageView imageView = null;
	private VView view = null;
	private VRelativeLayout layout = null;
	/**
	 * Only the two-argument layout constructor sets this; the one-argument layout constructor
	 * leaves it false, so that layout ends with stopPulse.
	 */
	private boolean hideOnEnd = false;
	
	public AnimationEndListener(VImageView imageView) {
		super();
		this.imageView = imageView;
	}

	public AnimationEndListener(VRelativeLayout layout) {
		super();
		this.layout = layout;
	}

	public AnimationEndListener(VRelativeLayout layout, boolean hideOnEnd) {
		super();
		this.layout = layout;
		this.hideOnEnd = hideOnEnd;
	}

	public AnimationEndListener(VView view) {
		super();
		this.view = view;
	}

	@Override
	public void onAnimationEnd(Animation animation) {

		if (imageView != null){
			imageView.stopAnimation(2);
		}
		else 
		if (view != null){
			view.cancelAnimation(2);	    	
		}
		else 
		if (layout != null){
			if (hideOnEnd) layout.stopBlink();
			else layout.stopPulse();
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

}
