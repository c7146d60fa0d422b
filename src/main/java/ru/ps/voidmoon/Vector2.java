/*
 * Extends PointF with vector arithmetic; normalize and scale change this vector, while scaled,
 * plus, minus and interpolate return new ones.
 */
package ru.ps.voidmoon;

import android.graphics.PointF;
import android.view.MotionEvent;

public class Vector2 extends PointF {

	public Vector2(){
		super();
	}

	public Vector2(float x, float y){
		super(x,y);
	}

	public Vector2(MotionEvent event){
		super(event.getX(),event.getY());
	}

	public void normalize(){
		final float length = length();
		// A zero vector is left unchanged rather than divided by zero.
		if(length == 0)
			return;
		x/=length;
		y/=length;
	}
	
	public void scale(float val){
		this.x*=val;
		this.y*=val;
	}

	public Vector2 scaled(float val) {
		return new Vector2(x*val, y*val);
	}

	/**
	 * Linear blend: from (0,0) to (10,20) at t 0.5 gives (5,10).
	 */
	public static Vector2 interpolate(Vector2 from, Vector2 to, float t){
		return from.plus((to.minus(from)).scaled(t));
	}

	public Vector2 plus(Vector2 o) {
		return new Vector2(x+o.x, y+o.y);
	}

	public Vector2 minus(Vector2 o) {
		return new Vector2(x-o.x, y-o.y);
	}

}
