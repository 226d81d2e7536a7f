package com.quavazo.mynews360.logic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose own swiping can be turned off, leaving the touches to its pages
 * (a PinchableImage zooms and scrolls, and turns the page itself at the image's edge).
 * Pages can still be changed with setCurrentItem().
 */
public class PinchableViewPager extends ViewPager
{
	private boolean _enabled = true;

	public PinchableViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void disable()
	{
		_enabled = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return _enabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return _enabled && super.onTouchEvent(event);
	}
}
