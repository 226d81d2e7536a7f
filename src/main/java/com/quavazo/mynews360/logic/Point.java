/*
 * Abstract 2D point over a boxed number type; subclasses define offset and invert in place, and
 * equality compares coordinates by value.
 */
package com.quavazo.mynews360.logic;

public abstract class Point<T extends Number> {

	public Point(T x, T y){
		_x = x;
		_y = y;
	}

	public Point(Point<T> pt){
		_x = pt.getX();
		_y = pt.getY();
	}
	
	final public T getX(){
		return _x;
	}

	final public T getY(){
		return _y;
	}

	@Override
	public boolean equals(Object obj){
		if(obj != null && obj instanceof Point){
			// Any Point passes the instanceof test, but coordinates of different boxed types never
			// match: PointI(1, 1) and PointF(1f, 1f) compare Integer 1 with Float 1.0, giving
			// false.
			Point<T> pt = (Point<T>) obj;
			return (sameValue(getX(), pt.getX()) && sameValue(getY(), pt.getY()));
		}
		else {
			return false;
		}
	}

	// Boxed coordinates are compared by value, not by reference
	private static boolean sameValue(Object a, Object b){
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString(){
		return getX() + ", " + getY();
	}
	
	abstract public void offset(T dx, T dy);
	abstract public void invert();
	
	protected T _x;
	protected T _y;
}
