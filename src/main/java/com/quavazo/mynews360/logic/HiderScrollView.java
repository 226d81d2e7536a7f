/*
 * Notices two gestures without changing scrolling: a fast horizontal fling over the content,
 * reported to an iOnSwipeListener as fromLeft or fromRight, and scrolling down until the content's
 * bottom is in view, reported to an iOnReachedBottomListener. Each touch goes from
 * dispatchTouchEvent to a GestureDetector, which calls back into this view's OnGestureListener
 * methods. Only onFling acts on them; the other callbacks return false or do nothing.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that reports horizontal swipes over its content and reaching the bottom while scrolling down
 */
public class HiderScrollView extends ScrollView implements GestureDetector.OnGestureListener
{
	public interface iOnSwipeListener
	{
		void fromLeft();
		void fromRight();
	}

	public interface iOnReachedBottomListener
	{
		void onReachedBottom();
	}

	private final SwipeSettings EASY = new SwipeSettings(130, Device.getDIPInt(250), Device.getDIPInt(5000), Device.getDIPInt(80));

	private GestureDetector _gestureDetector;
	private iOnSwipeListener _onSwipe = null;
	private iOnReachedBottomListener _onReachedBottom = null;

	public HiderScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_gestureDetector = new GestureDetector(context, this);
	}

	public void setOnSwipe(iOnSwipeListener onSwipe)
	{
		_onSwipe = onSwipe;
	}

	public void setOnReachedBottomListener(iOnReachedBottomListener onReachedBottom)
	{
		_onReachedBottom = onReachedBottom;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Watch every touch, also those the items in the list handle themselves
		_gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);

		View content = getChildAt(0);
		// t > oldt limits the report to downward scrolls, and the bottom counts as reached when
		// the scroll offset plus visible height, less bottom padding, meets the child's bottom.
		// Example: height 800, no padding, child bottom 2000: scrolling down to t=1200 fires the
		// listener.
		if (_onReachedBottom != null && content != null && t > oldt
			&& t + getHeight() - getPaddingBottom() >= content.getBottom())
		{
			_onReachedBottom.onReachedBottom();
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (e1 == null || e2 == null)
			return false;

		float absVelocityX = Math.abs(velocityX);
		float deltaX = Math.abs(e1.getX() - e2.getX());
		float deltaY = Math.abs(e1.getY() - e2.getY());

		// A fling counts only if its horizontal speed is high enough, its horizontal travel lies
		// between the minimum and maximum distance, and its vertical travel stays under its limit.
		// Any failed check returns false.
		if (absVelocityX < EASY.MinVelocity)
			return false;

		if (deltaX > EASY.MaxXDistance)
			return false;

		if (deltaX < EASY.MinXDistance)
			return false;

		if (deltaY > EASY.MaxYDistance)
			return false;

		if (_onSwipe != null)
			if (velocityX > 0)
				_onSwipe.fromLeft();
			else
				_onSwipe.fromRight();

		return true;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}
}
