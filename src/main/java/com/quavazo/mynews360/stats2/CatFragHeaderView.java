/*
 * Adds a small sort-direction triangle to a RelativeLayout: white fill, black outline, drawn in
 * onDraw. drawArrow stores the horizontal position and direction and invalidates; clearArrow hides
 * the arrow. onMeasure records the measured height, which sets the triangle's vertical extent.
 */
package com.quavazo.mynews360.stats2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.quavazo.mynews360.logic.PointF;

public class CatFragHeaderView extends RelativeLayout
{
	/**
	 * Half the triangle's base, and also its inset from the top and bottom edges. For example,
	 * MARGIN 24 px gives 16.
	 */
	private static final float _halfWidth = CatSize.MARGIN / 1.5f;
	private boolean _up, _clear;
	private float _height, _bottom;
	private PointF _top;

	public CatFragHeaderView(Context context)
	{
		super(context);
	}

	public CatFragHeaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CatFragHeaderView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CatFragHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void drawArrow(float x, boolean onLeft, boolean up)
	{
		// The tip starts at x and moves half a base left when onLeft, otherwise right. The
		// triangle's right or left edge therefore lands exactly on x.
		_top = new PointF(x,_halfWidth);
		_top.offset(onLeft ? -_halfWidth : _halfWidth,0f);
		_up = up;
		_clear = false;
		super.invalidate();
	}

	public void clearArrow()
	{
		_clear = true;
		super.invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Keeps the same _halfWidth inset at the bottom as the tip has at the top.
		_bottom = (_height = super.getMeasuredHeight()) - _halfWidth;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Draws only when not cleared, after a measure with nonzero height, and after drawArrow
		// has set a position.
		if (!_clear && _height != 0 && _top != null)
		{
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);

			paint.setColor(Color.parseColor("#ffffff"));
			Path arrowPath;

			// Up: the apex is at y=_halfWidth and the base at _bottom. Down: the apex is at
			// _bottom and the base at y=_halfWidth.
			if (_up)
			{
				PointF bottom1 = new PointF(_top.getX() - _halfWidth, _bottom);
				PointF bottom2 = new PointF(_top.getX() + _halfWidth, _bottom);

				arrowPath = new Path();
				arrowPath.setFillType(Path.FillType.EVEN_ODD);
				arrowPath.moveTo(_top.getX(), _top.getY());
				arrowPath.lineTo(bottom1.getX(), bottom1.getY());
				arrowPath.lineTo(bottom2.getX(), bottom2.getY());
				arrowPath.moveTo(_top.getX(), _top.getY());
				arrowPath.close();
			}
			else
			{
				PointF bottom1 = new PointF(_top.getX() - _halfWidth, _halfWidth);
				PointF bottom2 = new PointF(_top.getX() + _halfWidth, _halfWidth);

				arrowPath = new Path();
				arrowPath.setFillType(Path.FillType.EVEN_ODD);
				arrowPath.moveTo(_top.getX(), _bottom);
				arrowPath.lineTo(bottom1.getX(), bottom1.getY());
				arrowPath.lineTo(bottom2.getX(), bottom2.getY());
				arrowPath.moveTo(_top.getX(), _top.getY());
				arrowPath.close();
			}

			// The same path is filled and then stroked, which gives the black outline.
			canvas.drawPath(arrowPath, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.parseColor("#000000"));
			canvas.drawPath(arrowPath, paint);

			if (_clear)
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
	}
}
