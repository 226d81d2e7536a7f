/*
 * Integer point updated in place; offset wraps on int overflow, so Integer.MAX_VALUE + 1 gives
 * Integer.MIN_VALUE.
 */
package com.quavazo.mynews360.logic;

public class PointI extends Point<Integer> {

	public PointI(Integer x, Integer y) {
		super(x, y);
	}

	public void offset(Integer dx, Integer dy){
		_x += dx;
		_y += dy;
	}
	
	public void invert(){
		_x = -_x;
		_y = -_y;
	}
}
