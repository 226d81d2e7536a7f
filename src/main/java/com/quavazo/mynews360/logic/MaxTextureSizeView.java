/*
 * An ImageView that reports the largest bitmap width and height its drawing canvas accepts.
 * getDimensions sets a drawable and invalidates the view so onDraw runs. onDraw measures once,
 * caches the result and hands it to the pending callback.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quavazo.mynews360.R;

public class MaxTextureSizeView extends ImageView
{
	private Callback _callback;
	private Dimensions _dimensions;

	public MaxTextureSizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void getDimensions(Callback callback) {
		super.setImageResource(R.drawable.px1_trans);
		super.invalidate();
		_callback = callback;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (_dimensions == null)
			_dimensions = new Dimensions(canvas.getMaximumBitmapWidth(), canvas.getMaximumBitmapHeight());
		if (_callback != null) {
			_callback.callback(_dimensions);
			// Cleared so each getDimensions call gets exactly one callback, even though the view
			// keeps redrawing.
			_callback = null;
		}
		super.onDraw(canvas);
	}

	public interface Callback
	{
		void callback(Dimensions dimensions);
	}

}
