/*
 * A Timer that records that it was cancelled and tells an optional listener before the timer
 * itself is cancelled.
 */
package com.quavazo.mynews360.logic;

import java.util.Timer;

public class TimerC extends Timer
{
	private boolean _isCancelled;
	private iOnCancel _onCancelListener;



	public TimerC()
	{
		super();
	}



	public void setOnCancelListener(iOnCancel listener)
	{
		_onCancelListener = listener;
	}



	public boolean isCancelled()
	{
		return _isCancelled;
	}



	@Override
	public void cancel()
	{
		// The flag and listener run on every call, before Timer's own cancel.
		_isCancelled = true;

		if (_onCancelListener != null)
			_onCancelListener.onCancel();

		super.cancel();
	}


	public interface iOnCancel
	{
		void onCancel();
	}
}
