/*
 * Float point whose offset and invert change it in place by unboxing and reboxing each coordinate.
 */
package com.quavazo.mynews360.logic;

public class PointF extends Point<Float> {

	public PointF(Float x, Float y) {
		super(x, y);
	}
	
	public void offset(Float dx, Float dy){
		_x += dx;
		_y += dy;
	}
	
	public void invert(){
		_x = -_x;
		_y = -_y;
	}
}
