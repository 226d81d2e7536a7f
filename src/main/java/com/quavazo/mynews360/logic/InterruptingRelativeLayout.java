/*
 * RelativeLayout that feeds the touch events passing through its intercept hook to a gesture
 * detector and reports qualifying horizontal flings to an iOnSwipe listener as fromLeft or
 * fromRight. The detector only observes: the superclass still decides whether events are taken
 * from the children.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;

public class InterruptingRelativeLayout extends RelativeLayout
{
	public GestureDetectorCompat	mDetector;
	public boolean interceptTouchEvents = true;
	private final SwipeSettings		EASY					= new SwipeSettings(130, Device.getDIPInt(250), Device.getDIPInt(5000), Device.getDIPInt(80));

	private iOnSwipe	_onSwipe	= null;

	public InterruptingRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mDetector = new GestureDetectorCompat(context, new MyGestureListener());
	}

	public InterruptingRelativeLayout(Context context)
	{
		super(context);
		mDetector = new GestureDetectorCompat(context, new MyGestureListener());
	}

	public void setOnSwipe(final iOnSwipe onSwipe)
	{
		_onSwipe = onSwipe;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event)
	{
		// Every intercepted event, including the down event, goes to the detector, which needs the
		// whole sequence to recognise a fling; its return value is ignored.
		mDetector.onTouchEvent(event);

		event.getAction();

		// Be sure to call the superclass implementation
		return super.onInterceptTouchEvent(event);
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		private static final String	DEBUG_TAG	= "Gestures";							//$NON-NLS-1$

		@Override
		public boolean onDown(MotionEvent event)
		{
			Log.d(DEBUG_TAG, "onDown: " + event.toString());		//$NON-NLS-1$
			// This value only becomes the detector's return value, which onInterceptTouchEvent
			// discards.
			return interceptTouchEvents;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
		{
			// A fling counts as a swipe only if its horizontal speed reaches MinVelocity, its
			// horizontal travel lies between MinXDistance and MaxXDistance, and its vertical
			// travel stays within MaxYDistance. A positive velocityX means the finger moved right,
			// which is reported as fromLeft. A qualifying fling returns true even when no listener
			// is set.
			boolean result = false;
			float velocity = Math.abs(velocityX);
			float xDiff = Math.abs(event1.getX() - event2.getX());
			float yDiff = Math.abs(event1.getY() - event2.getY());

			if (velocity < EASY.MinVelocity)
			{
				result = false;
			}
			else if (xDiff > EASY.MaxXDistance || xDiff < EASY.MinXDistance)
			{
				result = false;
			}
			else if (yDiff > EASY.MaxYDistance)
			{
				result = false;
			}
			else
			{
				result = true;
				if (_onSwipe != null)
				{
					if (velocityX > 0)
					{
						_onSwipe.fromLeft();
					}
					else
					{
						_onSwipe.fromRight();
					}
				}
			}

			return result;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event)
		{
			return false;
		}
	};

	public interface iOnSwipe
	{
		public void fromLeft();
		public void fromRight();
	}
}
