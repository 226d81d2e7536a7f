/*
 * Draws an on/off switch as a rounded channel with a circular handle, with the ImageView's own
 * content on top. Geometry and paints are computed once, on the first draw, from the view's size.
 * A press that starts on the handle lets it be dragged; every release flips the state, notifies
 * the listener, fades both paints over 250 ms and slides the handle to its end in ten 25 ms steps
 * from a background thread. The view must live in an Activity, since the slide posts its redraws
 * through runOnUiThread.
 */
package com.quavazo.mynews360.logic;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.quavazo.mynews360.R;

/**
 * Custom View used to show iOS-style toggle switches
 */

public class ToggleSlider extends ImageView
{
	private Paint _channelPaint, _handlePaint;

	private RectF _handleBounds;

	/**
	 * _handleSlidePos is the handle's center x; drags and the slide can push it past the ends, and
	 * drawHandle clamps it to the min and max positions.
	 */
	private int _handleRadius, _handleCenterY, _handleMinPos, _handleMaxPos, _handleSlidePos;

	private int _channelHeight, _channelWidth, _channelLeft, _channelRight, _channelBottom, _channelCenter, _channelTop, _channelColor, _channelRadius;

	private int _buttonColor, _channelOffColor = Color.parseColor("#cccccc"), _handleOffColor = Color.parseColor("#eeeeee");

	private boolean _channelSet, _handleSet, _downOnHandle, _isOn;

	private MotionEvent _downEvent;

	private OnStateChangedListener _onStateChangedListener;



	public interface OnStateChangedListener
	{
		/**
		 * Called when the toggle is tapped, *before* it animates to the new state.
		 *
		 * @param view The toggle button that was tapped.
		 * @param on   Whether it is distinguished as "on" after being toggled.
		 */
		void onStateChanged(final View view, final boolean on);
	}



	public ToggleSlider(Context context)
	{
		super(context);

		init();
	}



	public ToggleSlider(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}



	public ToggleSlider(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init();
	}



	public ToggleSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		init();
	}



	private void init()
	{
		setWillNotDraw(false);

		// The view renders into its own hardware layer, so the CLEAR and ADD transfer modes in
		// drawChannel act on that layer's pixels.
		setLayerType(View.LAYER_TYPE_HARDWARE, null);

		_buttonColor = ContextCompat.getColor(super.getContext(), R.color.app_button_color);
	}



	public boolean isOn()
	{
		return _isOn;
	}



	public void setOn(boolean on)
	{
		// After the first draw this only flips the flag and redraws, because the handle position
		// and paint colors are taken from _isOn solely in the one-time setup.
		_isOn = on;
		super.invalidate();
	}



	public void setOnStateChangedListener(OnStateChangedListener mListener)
	{
		this._onStateChangedListener = mListener;
	}



	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				_downEvent = MotionEvent.obtain(event);

				// Dragging is armed only when the press lands in the handle bounds from the last
				// draw; returning true for every press keeps the rest of the gesture coming to
				// this view.
				if (_handleBounds.contains(event.getX(), event.getY()))
				{
					_downOnHandle = true;
				}

				return true;
			case MotionEvent.ACTION_MOVE:
				if (_downOnHandle)
				{
					// move the handle to event.getX(); // slide
					_handleSlidePos = (int)event.getX();
					super.invalidate();
				}

				break;
			case MotionEvent.ACTION_UP:
				// Every release toggles, whether the gesture was a tap or a drag and wherever the
				// finger ended.
				_downOnHandle = false;
				// perform the animation based on the action from _isOn
				animateClick();

				break;
		}

		return super.dispatchTouchEvent(event);
	}



	private void animateColor(final int millis, final Paint paint, int colorA, int colorB)
	{
		final float[] from = new float[3];
		final float[] to = new float[3];
		final float[] hsv = new float[3];

		// Colors are blended component by component in HSV by the animator's fraction; HSVToColor
		// without an alpha gives an opaque color, and the change shows on the next redraw.
		Color.colorToHSV(colorA, from);
		Color.colorToHSV(colorB, to);

		ValueAnimator anim = ValueAnimator.ofFloat(0, 1);

		anim.setDuration(millis);

		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				hsv[0] = from[0] + (to[0] - from[0]) * animation.getAnimatedFraction();
				hsv[1] = from[1] + (to[1] - from[1]) * animation.getAnimatedFraction();
				hsv[2] = from[2] + (to[2] - from[2]) * animation.getAnimatedFraction();

				paint.setColor(Color.HSVToColor(hsv));

			}
		});

		anim.start();
	}



	private void animateClick()
	{
		final Activity context = (Activity)super.getContext();

		final boolean isOn = _isOn;

		_isOn = !_isOn;

		if (_onStateChangedListener != null)
			_onStateChangedListener.onStateChanged(this, _isOn);

		// The old state picks the direction: a switch that was on fades from the on colors to the
		// off colors, and the reverse.
		animateColor(250, _channelPaint, isOn ? _channelColor : _channelOffColor, isOn ? _channelOffColor : _channelColor);
		animateColor(250, _handlePaint, isOn ? _buttonColor : _handleOffColor, isOn ? _handleOffColor : _buttonColor);

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				// The target is the left end when turning off and the right end when turning on;
				// for example min 20, max 80 and position 80 turning off gives delta -60.
				int delta = (isOn ? _handleMinPos : _handleMaxPos) - _handleSlidePos;

				// Ten steps; delta / c is integer division, so each step is a whole number of
				// pixels, here -6 per step, landing on 20.
				final int c = (int)Math.ceil(10);

				// step size per frame
				final float f = (delta / c);

				for (int i = 0; i < c; i++)
				{
					_handleSlidePos += f;

					context.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// invalidate is posted to the UI thread since this loop runs on a pool
							// thread.
							ToggleSlider.super.invalidate();
						}
					});

					long timeInMillis = 25;

					try
					{
						Thread.sleep(timeInMillis);
					}
					catch (Exception ex)
					{
					}
				}

				return null;
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}



	private void drawChannel(Canvas canvas)
	{
		if (!_channelSet)
		{
			_channelSet = true;
			_channelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// If getDIPInt(10) returns 10, a 100 by 40 view gives a channel 90 by 30 with radius
			// 15, top 5, left 5, right 95, bottom 35 and center 20.
			_channelWidth = super.getWidth() - Device.getDIPInt(10);

			// calculations
			_channelHeight = super.getHeight() - Device.getDIPInt(10);
			_channelRadius = (int)(_channelHeight / 2f);
			_channelTop = (int)((super.getHeight() - _channelHeight) / 2f);
			_channelLeft = (int)((super.getWidth() - _channelWidth) / 2f);
			_channelRight = super.getWidth() - _channelLeft;
			_channelBottom = super.getHeight() - _channelTop;
			_channelCenter = _channelTop + _channelRadius;

			// fade the main color slightly
			_channelColor = Color.argb(230, Color.red(_buttonColor), Color.green(_buttonColor), Color.blue(_buttonColor));

			_channelPaint.setColor(!_isOn ? _channelOffColor : _channelColor);
		}

		_channelPaint.setStyle(Paint.Style.FILL);

		// draw left circle
		canvas.drawCircle(_channelLeft + _channelRadius, _channelCenter, _channelRadius, _channelPaint);

		// draw right circle
		canvas.drawCircle(_channelRight - _channelRadius, _channelCenter, _channelRadius, _channelPaint);

		// builds off clipping
		_channelPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawRect(_channelLeft + _channelRadius, _channelTop, _channelRight - _channelRadius, _channelBottom, _channelPaint);
		_channelPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

		// draw rectangle
		canvas.drawRect(_channelLeft + _channelRadius, _channelTop, _channelRight - _channelRadius, _channelBottom, _channelPaint);

		// make sure the channel is the right color, due to the set xfermode
		animateColor(0, _channelPaint, _channelPaint.getColor(), _channelPaint.getColor());
	}



	private void drawHandle(Canvas canvas)
	{
		if (!_handleSet)
		{
			_handleSet = true;

			_handleCenterY = (int)(super.getHeight() / 2f);
			// The handle radius is half the view height, so it overhangs the channel; in the 100
			// by 40 example the radius is 20, min 20 and max 80.
			_handleRadius = _handleCenterY;
			_handleMinPos = _handleCenterY;
			_handleMaxPos = super.getWidth() - _handleRadius;

			// If 'on' draw the handle on the right, if 'off' draw the handle on the left
			_handleSlidePos = !_isOn ? _handleMinPos : _handleMaxPos;

			_handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			_handlePaint.setColor(_isOn ? _buttonColor : _handleOffColor);
		}

		if (_handleSlidePos < _handleMinPos)
			_handleSlidePos = _handleMinPos;

		if (_handleSlidePos > _handleMaxPos)
			_handleSlidePos = _handleMaxPos;

		_handleBounds = new RectF(_handleSlidePos - _handleRadius, _handleCenterY - _handleRadius, _handleSlidePos + _handleRadius, _handleCenterY + _handleRadius);

		_handlePaint.setStyle(Paint.Style.FILL);

		// draw handle
		canvas.drawCircle(_handleSlidePos, _handleCenterY, _handleRadius, _handlePaint);
	}



	@Override
	public void onDraw(Canvas canvas)
	{
		// Any drawing exception is ignored, leaving that frame partly drawn; the ImageView's own
		// content is drawn last, over the switch.
		try
		{
			drawChannel(canvas);
			drawHandle(canvas);

			super.onDraw(canvas);
		}
		catch (Exception e)
		{
		}
	}


}
