/*
 * Animation that on every frame hands its interpolated progress and both masks to the layout's
 * blendColor, which does the color change; setMasks lets the same animation be reused with other
 * masks.
 */
package ru.ps.voidmoon;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ColorFadeAnimation extends Animation {

	private VRelativeLayout layout = null;

	private int colorMask = 0x00FFFFFF;
	private int alphaMask = 0xFFFFFFFF;
	
	public ColorFadeAnimation(VRelativeLayout layout, int colorMask, int alphaMask) {
		super();
		this.layout = layout;
		setMasks(colorMask, alphaMask);
	}

	public void setMasks(int colorMask, int alphaMask){
		this.colorMask = colorMask;
		this.alphaMask = alphaMask;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {

		layout.blendColor(interpolatedTime, colorMask, alphaMask);
		
		super.applyTransformation(interpolatedTime, t);
	}
}
