package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * This is a custom View that supports pinch zoom and scrolling.
 * You can also set your own onDraw events to overlay text or images with
 * stable sizes.
 */

public class PinchableImage extends View
{
	/**
	 * Each instance gets its own log tag from the static counter.
	 */
	private String TAG = ":PinchableImage:" + (++_id) + ":";
	private static int _id = 0;

	/* Event Listeners                                          */
	/************************************************************/
	/**
	 * Informed when the user swipes across the image to the left or right
	 */
	public interface iImageScrollEnd
	{
		public void swipeFromLeft();
		public void swipeFromRight();
	}
	
	/**
	 * This is a way to overlay an image or text in a specific location
	 * In the event you need to access the local class variables, pass them into
	 * the implementation and call on them that way.
	 */
	public interface iOnDraw
	{
		public void Draw(final Canvas canvas, final Matrix imgMatrix);
	}
	
	/**
	 * A cheap and easy way to handle background cache loading
	 */
	public interface iOnCheckCache
	{
		public void onCheckCache(final String imageId, final ImageSize size);
	}
	
	/**
	 * This is a way to handle image touch events
	 */
	public interface iOnImageTap
	{
		public void Tap(final PointI coordinate);
	}
	
	/**
	 * This is a more verbose and temperamental but more powerful way to handle caching
	 */
	public interface iCheckCache
	{
		public SoftReference<Bitmap> checkCache();
	}
	
	/* Constructor                                              */
	/************************************************************/
	
	public PinchableImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
	}
	
	/* Public Methods                                           */
	/************************************************************/
	/**
	 * An event that fires off when the image is swiped to the left or right
	 * @param listener
	 */
	public void setOnImageScrollEnd(iImageScrollEnd listener)
	{
		mOnImageScrollEnd = listener;
	}
	
	public void setOnImageTap(iOnImageTap listener)
	{
		mOnImageTap = listener;
	}
	
	public void setonDraw(iOnDraw listener)
	{
		mOnDraw = listener;
	}
	
	/**
	 * An optional padding for the edges of the image
	 * @param pixels
	 */
	public void setPadding(int pixels)
	{
		mPadding = Device.getDIPInt(pixels);
	}
	
	/**
	 * Call BEFORE setImageBitmap
	 * Default is -1
	 */
	public void setDefaultScale(float scale)
	{
		mDefaultScale = scale;
	}
	
	public void setImageBitmap(Bitmap bitmap)
	{
		if (mDisposed)
			throw new RuntimeException("Cannot set Image Bitmap of disposed PinchableImage");
		
		if (bitmap == null)
			throw new RuntimeException("Cannot set a NULL Bitmap for PinchableImage");
		
		// Only a weak reference is kept. If the bitmap is collected, onDraw reloads it through the
		// cache hooks.
		mImage = new WeakReference<Bitmap>(bitmap);
		
		// Created only once. If the view has not been laid out (width or height 0), it falls back
		// to the screen size. Call setViewDimension first to override this.
		if (mViewRect == null)
			mViewRect = new RectF(0, 0,
				(getWidth() == 0 ? Device.getScreenSize().getWidth() : getWidth()), 
				(getHeight() == 0 ? Device.getScreenSize().getHeight() : getHeight()));
		
		float imageWidth = bitmap.getWidth() + (mPadding * 2);
		float imageHeight = bitmap.getHeight() + (mPadding * 2);
		
		mImageRect = new RectF(0, 0, imageWidth, imageHeight);
		// The scale at which the padded width equals the view width. For example, a 500 px view
		// and a 1020 px padded image give about 0.49.
		mFullWidthScale = (mViewRect.width() / imageWidth);
		
		/* Start in the middle of the screen					*/
		mLastFocus = new PointF(mViewRect.width() / 2f, mViewRect.height() / 2f);
		
		/* Set a matrix to fit the view to to screen			*/
		mDrawMatrix = new Matrix();	
		// CENTER fits the whole padded image inside the view with one uniform scale, then centers
		// it. For example, a 1000x500 image in a 500x800 view gets scale 0.5 and a vertical offset
		// of 275.
		mDrawMatrix.setRectToRect(mImageRect, mViewRect, Matrix.ScaleToFit.CENTER);
			
		/* Set the final original scale and last focus points	*/
		float[] matrixValues = new float[9];
		mDrawMatrix.getValues(matrixValues);
		
		mOriginalScale = matrixValues[Matrix.MSCALE_X];

		// -1 means fit, -2 full width, -3 one bitmap pixel per screen pixel, and a positive value
		// is an explicit scale. Any other value falls back to fit.
		if (mDefaultScale == -1)
		{
			/* Set the matrix to fit the beginning			*/	
			mTotalScaleFactor = matrixValues[Matrix.MSCALE_X];
		}
		else if (mDefaultScale == -2)
			mTotalScaleFactor = mFullWidthScale; 
		else if (mDefaultScale == -3)
			mTotalScaleFactor = 1f;
		else if (mDefaultScale > 0)
			mTotalScaleFactor = mDefaultScale;
		else
			mTotalScaleFactor = mOriginalScale;
				
		/* Scale the image the total amount to				*/
		if (mTotalScaleFactor != mOriginalScale)
			mDrawMatrix.setScale(mTotalScaleFactor, mTotalScaleFactor);
		
		// setScale discards the centering offset, so a non-fit scale starts at the top-left. This
		// shift then clears the padding at the current scale: padding 10 at 0.5 shifts 5 px. In
		// the fit case it adds to the centering offset.
		mDrawMatrix.postTranslate(
			mPadding * mTotalScaleFactor, 
			mPadding * mTotalScaleFactor);
		
		if (mScrollDetector == null)
			mScrollDetector = new GestureDetector(
				mContext, new ScrollDetector());
		
		super.invalidate();
	}
	
	public void setCacheInterface(String who, ImageSize size)
	{
		mCacheable = true;
		mImageId = who;
		mImageSize = size;
	}
	
	public void setOnCheckCache(iOnCheckCache listener, String who, ImageSize size)
	{
		mOnCheckCache = listener;
		mCacheable = true;
		mImageId = who;
		mImageSize = size;
	}
	
	/**
	 * Sets a listener that is asked for the image when it is no longer
	 * held and cannot be found in the BitmapCache
	 * @param listener
	 */
	public void setCheckCacheListener(iCheckCache listener)
	{
		mCheckCache = listener;
		mCacheable = true;
	}
	
	/**
	 * This will allow you to set the dimensions of the View
	 * @param dimension
	 */
	public void setViewDimension(Dimensions dimension)
	{
		mViewRect = new RectF(0, 0, dimension.getWidth(), dimension.getHeight());
	}
	
	public void freeResources()
	{
		 forceAlive(false);
			
		if (mImage != null)
		{
			Bitmap bitmap = mImage.get();
			
			if (bitmap != null)
				bitmap.recycle();
			
			mImage = null;
		}
	}
	
	/**
	 * Use this to keep a hard reference to the bitmap
	 * @param forceAlive 
	 */
	public void forceAlive(final boolean forceAlive)
	{
		mExternalKeepAlive = forceAlive;	
		
		if (forceAlive)
			createHardReference();
		else
			mHardImage.clear();
	}
	
	private void keepAliveInternal(final boolean keepAlive)
	{
		if (mHardImage == null)
			return;
				
		if (keepAlive || mExternalKeepAlive)
		{
			createHardReference();
			return;
		}
			
		if (mExternalKeepAlive)
			return;
		
		mHardImage.clear();
	}
	
	/**
	 * Keeps a strong reference to the current bitmap. If the weak reference was cleared, it
	 * refetches by id and size, but only for a cacheable view that still has an mImage reference.
	 */
	private void createHardReference()
	{
		if (mHardImage == null)
			mHardImage = new ArrayList<Bitmap>();
		
		if (mImage != null && mImage.get() != null)
		{
			mHardImage.clear();
			mHardImage.add(mImage.get());
		}
		else if (mCacheable)
		{
			if (mImage != null && mImage.get() == null)
			{
				SoftReference<Bitmap> bitmap = BitmapCache.getBitmap(mImageId, mImageSize);
				
				if (bitmap != null && bitmap.get() != null && !bitmap.get().isRecycled())
				{
					mImage = new WeakReference<Bitmap>(bitmap.get());
					mHardImage.clear();
					mHardImage.add(mImage.get());
				}
			}
		}
	}
	
	/**
	 * Requires setImageBitmap and no freeResources or dispose since then. Returns null if the
	 * bitmap was collected.
	 */
	public Bitmap getBitmap()
	{
		return mImage.get();
	}
	
	/**
	 * Does nothing before setImageBitmap. bitmap must not be null. The fit and full-width scales
	 * are recomputed, so double tap works on the new image.
	 */
	public void replaceWithHighRes(Bitmap bitmap)
	{		
		if (mImage == null)
			return;
		
		if (mDisposed)
			throw new RuntimeException("Cannot set Image Bitmap of disposed PinchableImage");
		
		// This is the on-screen width of the current image at the current scale. The image
		// rectangle is the fallback if the bitmap has been collected.
		float newWidth = (mImageRect.width() - (mPadding * 2)) * mTotalScaleFactor;
		
		if (mImage.get() != null)
			newWidth = mImage.get().getWidth() * mTotalScaleFactor;
				
		float imageWidth = bitmap.getWidth() + (mPadding * 2);
		float imageHeight = bitmap.getHeight() + (mPadding * 2);
		
		mImageRect = new RectF(0, 0, imageWidth, imageHeight);
		mFullWidthScale = (mViewRect.width() / imageWidth);
		
		/* Set a matrix to fit the view to to screen			*/
		Matrix newMatrix = new Matrix();	
		newMatrix.setRectToRect(mImageRect, mViewRect, Matrix.ScaleToFit.CENTER);
			
		/* Set the final original scale and last focus points	*/
		float[] matrixValues = new float[9];
		newMatrix.getValues(matrixValues);
		
		mOriginalScale = matrixValues[Matrix.MSCALE_X];
		
		if (mDrawMatrix != null)
		{
			float[] values = new float[9];
			mDrawMatrix.getValues(values);
			
			/* Get ratio of old image to new image					*/
			mTotalScaleFactor = newWidth / bitmap.getWidth();

			// The scale is chosen so the new bitmap keeps the same on-screen width. For example, a
			// 500 px image at 2x is 1000 px on screen, so a 2000 px replacement gets 0.5. The old
			// translation is kept so the same area stays in view.
			mDrawMatrix.setScale(mTotalScaleFactor, mTotalScaleFactor);
			
			/* Keep the previous translation					*/	
			mDrawMatrix.postTranslate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
		}
		
		mImage = new WeakReference<Bitmap>(bitmap);
		
		super.invalidate();
	}
	
	/**
	 * Enables pinch zoom
	 */
	public void enablePinchZoom()
	{
		if (mImage == null)
			throw new RuntimeException("void setImageBitmap(Bitmap bitmap) Must be called first"); 
		
		if (mScaleDetector == null)
			mScaleDetector = new ScaleGestureDetector(mContext, new ScaleDetector());
	}
	
	/**
	 * Removes pinch zoom support
	 */
	public void disablePinchZoom()
	{
		mScaleDetector = null;
	}
	
	/**
	 * Enables scrolling
	 */
	public void enableScrolling()
	{
		if (mImage == null)
			throw new RuntimeException("void setImageBitmap(Bitmap bitmap) Must be called first");
		
		mScrollingEnabled = true;
	}
	
	/**
	 * Disables scrolling
	 */
	public void disableScrolling()
	{
		mScrollingEnabled = false;
	}
	
	/**
	 * Forces null assignment
	 */
	public void dispose()
	{
		// Runs once. Afterwards, drawing and the setters throw and touches are ignored.
		if (mDisposed)
			return;
		
		mDisposed = true;
		this.disablePinchZoom();
		this.disableScrolling();
		
		if (mImage != null && mImage.get() != null)
		{
			mImage.get().recycle();
			mImage = null;
		}
		
		mScaleDetector = null;
		mScrollDetector = null;
		mDrawMatrix = null;
		mListener = null;
	}
	
	/* Public Overrides                                         */
	/************************************************************/
	@Override
	public void onDraw(Canvas canvas)
	{
		if (mDisposed)
			throw new RuntimeException("Cannot draw disposed PinchableImage");
		
		super.onDraw(canvas);
		
		// Recovery order: BitmapCache, then mCheckCache, then notify mOnCheckCache and draw
		// nothing this frame. Exceptions and OutOfMemoryError from checkCache are caught so a
		// failing loader does not break drawing.
		if (mImage == null || mImage.get() == null || mImage.get().isRecycled())
		{
			if (!mCacheable)
			{
				Utils.log_d(TAG, "onDraw: not cacheable", false);
				return;
			}
		
			SoftReference<Bitmap> bitmap = BitmapCache.getBitmap(mImageId, this.mImageSize);
			
			if (mCheckCache != null && (bitmap == null || bitmap.get() == null || bitmap.get().isRecycled()))
			{
				try
				{
					bitmap = mCheckCache.checkCache();
				}
				catch (Exception e)
				{
					Utils.log_d(TAG, "onDraw: Error in checkCache: " + e.getMessage(), false);
				}
				catch (OutOfMemoryError E)
				{
					Utils.log_d(TAG, "onDraw: Out of memory in checkCache!", false);
				}
			}
			
			if (bitmap != null && bitmap.get() != null && !bitmap.get().isRecycled())
			{
				mImage = new WeakReference<Bitmap>(bitmap.get());
			}
			else
			{
				Utils.log_d(TAG, "onDraw: Unable to pull image from cache.", false);
				
				if (mOnCheckCache != null)
					mOnCheckCache.onCheckCache(mImageId, mImageSize);
				
				return;
			}
		}

		if (mImage == null || mImage.get() == null || mImage.get().isRecycled())
		{
			Utils.log_e(TAG, "onDraw: Image is null or recycled. Cannot display.", false);
			return;
		}
		
		// Holds a hard reference while the image is drawn. It is released when the view stops
		// being visible, unless forceAlive is set.
		keepAliveInternal(true);
		
		// save/restore keeps canvas changes made by the overlay from leaking. The overlay receives
		// the draw matrix so it can position itself in image coordinates.
		canvas.save();
				
		try	{ canvas.drawBitmap(mImage.get(), mDrawMatrix, null); }
		catch (Exception e)	{ Utils.log_e(TAG, "onDraw:" + e.getMessage(), false); }

		/* Allow the user the ability to overlay an image or text	*/
		if (mOnDraw != null)
		{
			try { mOnDraw.Draw(canvas, mDrawMatrix); }
			catch (Exception ex) { Utils.log_e(TAG, "onDraw: Unable to draw image. Ex: " + ex.getMessage(), false); }
		}
		
		canvas.restore();
	}
	
	/**
	 * Kept privately rather than passed to View. Clicks are dispatched from ACTION_UP in
	 * onTouchEvent.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener)
	{
		if (mDisposed)
			throw new RuntimeException("Cannot set OnClickListener of disposed PinchableImage");
		
		mListener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mDisposed)
			return false;
		
		/* If pinch zoom is enabled, call for it's handler			*/
		if (mScaleDetector != null)
			mScaleDetector.onTouchEvent(event);
		
		if (mScrollDetector != null)
			mScrollDetector.onTouchEvent(event);
		
		// Events from a second finger carry pointer action values, so they skip these cases and go
		// to super.
		int action = event.getAction();
		
		switch (action)
		{
			// Taps more than 350 ms apart reset the count. Returning true keeps the rest of the
			// gesture coming to this view.
			case MotionEvent.ACTION_DOWN:
			{	
				/* Determine single click							*/
				if (Math.abs(_downTime - System.currentTimeMillis()) > 350)
					_clicks = 0;
				
				mTouchDown = new PointF(event.getX(), event.getY());
				_downTime = System.currentTimeMillis();
				mIsScrolling = false;
			}
			return true;
			
			// Moving more than 20 px from the down point cancels the pending click and allows a
			// pinch to start.
			case MotionEvent.ACTION_MOVE:
			{	
				/* After x amount of pixels, stop following handlers	*/
				float xChange = Math.abs(mTouchDown.getX() - event.getX());
				float yChange = Math.abs(mTouchDown.getY() - event.getY());
				
				if ((xChange > 20) || yChange > 20)
					mIsScrolling = true;
			}
			break;
			
			case MotionEvent.ACTION_CANCEL:
			{	
				mIsScrolling = false;
			}
			break;
			
			case MotionEvent.ACTION_UP:
			{
				/* Handle click listeners for non scrolling			*/
				_scrollInit = false;
				float xChange = Math.abs(mTouchDown.getX() - event.getX());
				float yChange = Math.abs(mTouchDown.getY() - event.getY());
				
				// A tap moves less than 20 px on both axes without scrolling. It is counted only
				// if released within 250 ms. Every even count is a double tap. The click listener
				// still fires on every tap, including the second tap of a double.
				if ((xChange < 20) && (yChange < 20) && !mIsScrolling)
				{
					if (Math.abs(_downTime - System.currentTimeMillis()) < 250)
						++_clicks;
					
					/* Every second quick tap counts as a double tap	*/
					if (_clicks > 0 && _clicks % 2 == 0)
						onDoubleTap();
					
					if (mListener != null)
						mListener.onClick(this);
				}
				
				mIsScrolling = false;
				mIsScrolling = false;
			}
			break;
		}
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Toggles between the fit scale and full width. If the image at full width would be shorter
	 * than the view, the matrix uses the centered fit instead.
	 */
	private boolean onDoubleTap()
	{		
		mDrawMatrix = new Matrix();

		// Exact equality holds because the fit scale is assigned directly. After a pinch the
		// values differ, so a double tap returns to fit.
		if (mTotalScaleFactor == mOriginalScale)
		{
			mTotalScaleFactor = mFullWidthScale;
			boolean mapDone = false;
			
			if (mImage != null && mImage.get() != null && mImageRect != null && mViewRect != null)
			{
				if ((mImage.get().getHeight() * mTotalScaleFactor) < mViewRect.height())
				{
					mDrawMatrix.setRectToRect(mImageRect, mViewRect, Matrix.ScaleToFit.CENTER);
					mapDone = true;
				}
			}
			
			if (!mapDone)
				mDrawMatrix.postScale(mTotalScaleFactor, mTotalScaleFactor);
			
			mDrawMatrix.postTranslate(
				mPadding * mTotalScaleFactor, mPadding * mTotalScaleFactor);
		}
		else
		{
			if (mImageRect != null && mViewRect != null)
			{
				mDrawMatrix.setRectToRect(mImageRect, mViewRect, Matrix.ScaleToFit.CENTER);
				mTotalScaleFactor = mOriginalScale;
				mDrawMatrix.postTranslate(
					mPadding * mTotalScaleFactor, mPadding * mTotalScaleFactor);
			}
		}
	
		invalidate();

		return true;
	}
		
	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		
		// Releases the internal hard reference whenever the view is not visible.
		if (visibility != VISIBLE)
			keepAliveInternal(false);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
	}
		
	/* Event Handlers											*/
	/************************************************************/
	private class ScaleDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		/**
		 * A pinch can only start once ACTION_MOVE has marked the touch as scrolling, meaning a
		 * finger moved more than 20 px.
		 */
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			/* Only scale when not disposed and the touch has moved	*/
			if (mDisposed || !mIsScrolling)
				return false;
			
			/* Reset data for scaling							*/
			mLastFocus = new PointF(detector.getFocusX(), detector.getFocusY());
			mIsScaling = true;
			
			return true;
		}
		
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			if (mDisposed)
				return false;
			
			// The focus matrix moves the focus to the origin, scales, then moves back plus the
			// focus drift. This keeps the point under the fingers fixed and lets a two-finger drag
			// pan. Above 8x total, scaleFactor becomes 1, so zoom freezes but panning continues.
			// For example, a total of 6 times a factor of 1.5 gives 9, which is ignored.
			float scaleFactor = detector.getScaleFactor();
			float newTotal = mTotalScaleFactor * scaleFactor;
			Matrix focusMatrix = new Matrix();
			
			/* Get our key points								*/
			PointF focusPoint = new PointF(detector.getFocusX(), detector.getFocusY());

			/* Determine if we are also scrolling				*/
			PointF totalScroll = new PointF(
				focusPoint.getX() - mLastFocus.getX(),
				focusPoint.getY() - mLastFocus.getY());
						
			/* Place limitations on the scaling					*/
			if (newTotal > 8)
				scaleFactor = 1f;	
			
			// The total only changes when the matrix is actually scaled, so the two stay in step.
			if (scaleFactor != 1f)
				mTotalScaleFactor = newTotal;
			
			/* Scale the current focus							*/
			focusMatrix.postTranslate(-focusPoint.getX(), -focusPoint.getY());
			focusMatrix.postScale(scaleFactor, scaleFactor);
			
			/* If We are scrolling while scaling, do it now		*/
			focusMatrix.postTranslate(
				focusPoint.getX() + totalScroll.getX(),
				focusPoint.getY() + totalScroll.getY());

			/* Set our current scaled amount					*/			
			mDrawMatrix.postConcat(focusMatrix);
			
			/* Save off current focus							*/
			mLastFocus = focusPoint;
			
			/* Repaint the image								*/
			invalidate();
			
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			if (mDisposed)
				return;
			
			// mIsScaling stays true for 100 ms after a pinch ends, so lifting fingers one at a
			// time does not start a scroll or fling. Any earlier timer is cancelled first, and the
			// flag is cleared on the timer's own thread.
			if (mScaleEndTimer != null)
				mScaleEndTimer.cancel();
			
			mScaleEndTimer = new Timer();
			
			mScaleEndTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					mIsScaling = false;
				}
				
			}, 100);
		}
	}
	
	private class ScrollDetector implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent ev)
		{
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			/* Return false to ignore TouchDown events			*/
			return false;
		}

		/**
		 * If the image is larger than the view on both axes, a fling only pans with inertia. If it
		 * fits the width but is taller, the medium settings apply. A slow horizontal fling pans
		 * vertically. Otherwise a fling within the distance limits counts as a swipe. Positive
		 * velocityX (finger moving right) reports swipeFromLeft.
		 */
		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
		{
			/* Return true to handle the event, false to ignore	*/

			if (e1 == null || e2 == null || mIsScaling || mImage == null || mImage.get() == null)
				return false;
						
			Dimensions newImageSize = new Dimensions(
				(int)(mImage.get().getWidth() * mTotalScaleFactor),
				(int)(mImage.get().getHeight() * mTotalScaleFactor));

			float xVelocity = Math.abs(velocityX);
			float xDistance = Math.abs(e1.getX() - e2.getX());
			float yDistance = Math.abs(e1.getY() - e2.getY());

			/* If the image is larger than view, do inertia		*/
			SwipeSettings settings = mEasy;
											
			if ((newImageSize.getWidth() > mViewRect.width()) 
			&&  (newImageSize.getHeight() > mViewRect.height()))
			{
				doInertia(e1, e2, velocityX, velocityY, false);
				return false;
			}
			else if ((newImageSize.getWidth() <= mViewRect.width()) && (newImageSize.getHeight() > mViewRect.height()))
				settings = mMedium;
				
			if ((xVelocity < settings.MinVelocity))
			{
				doInertia(e1, e2, velocityX, velocityY, true);
				return false;
			}
			else if (xDistance > settings.MaxXDistance || xDistance < settings.MinXDistance)
				return false;
			else if (yDistance > settings.MaxYDistance)
				return false;
			
			/* Inform the link of which direction we swiped to	*/
			if (mOnImageScrollEnd != null)
			{
				if (velocityX > 0f)
					mOnImageScrollEnd.swipeFromLeft();
				else
					mOnImageScrollEnd.swipeFromRight();
			}
			
			return true;
		}
		
		public void doInertia(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY, final boolean yOnly)
		{
			// Flings slower than 1500 px/s on both axes get no inertia. Each of the 20 steps moves
			// 5% (friction 50 / 1000) of what remains. For example, with velocityX 3000 and
			// Device.getDIP(1) returning 2, movesX starts at 750: the first step is 37.5 px, and
			// all 20 steps total about 481 px. mContext must be an Activity, because each step is
			// posted with runOnUiThread.
			if ((Math.abs(velocityX) < 1500f) && (Math.abs(velocityY) < 1500f))
				return;
			
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... values)
				{
					/* Each step moves friction / 1000 of the			*/
					/* remaining distance								*/
					float friction = 50;
					
					/* Number of steps									*/
					int seconds = 20;
					float movesX = velocityX / Device.getDIP(1) / 2;
					float movesY = velocityY / Device.getDIP(1) / 2;
					
					/* Do the inertia until the steps are finished */
					int counter = (int)Math.ceil(seconds);
					
					for (int second = 0; second < counter; ++second)
					{
						float xD = movesX / 1000.0f * friction;
						float yD = movesY / 1000.0f * friction;
						
						movesX -= xD;
						movesY -= yD;
						
						final float finalXD = xD;
						final float finalYD = yD;
						
						final Semaphore waiter = new Semaphore(0);
						
						((Activity)mContext).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								onScroll(e1, e2, yOnly == true ? 0 : -finalXD, -finalYD);
								
								waiter.release();
							}
						});
						
						// The background loop blocks until the UI thread has applied this step, so
						// steps never queue up. The deltas are negated because onScroll distances
						// are previous minus current position. In yOnly mode the horizontal part
						// is zeroed.
						try
						{
							/* This line waits until the UI thread	*/
							/* has Scrolled as much as we want		*/
							/* before doing this again.				*/
							waiter.acquire();
						}
						catch (Exception ex) {}
					}
										
					return null;
				}
				
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);	
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// Maps the touch to bitmap pixels by undoing translation and scale, which are all this
			// matrix holds. For example, x 300, translation 50 and scale 2 give 125. Edges are
			// inclusive, and exceptions from the listener are swallowed.
			if (mDrawMatrix != null && mImage != null && mOnImageTap != null)
			{
				Bitmap image = mImage.get();
				
				if (image == null)
					return false;
				
				float[] values = new float[9];
				mDrawMatrix.getValues(values);
				
				/* Get what the finger clicked on orig. scale		*/
				PointI clickDown = new PointI(
					Math.round((e.getX() - values[Matrix.MTRANS_X]) / values[Matrix.MSCALE_X]),
					Math.round((e.getY() - values[Matrix.MTRANS_Y]) / values[Matrix.MSCALE_Y]));
				
				if ((clickDown.getX() >= 0 && clickDown.getY() >= 0) &&
					(clickDown.getX() <= image.getWidth() && 
					(clickDown.getY() <= image.getHeight())))
				{
					try	{ mOnImageTap.Tap(clickDown); }
					catch (Exception ex) {}
				}
			}
			
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// The first onScroll after _scrollInit is reset on ACTION_UP returns without moving.
			// That includes the first inertia step, since the fling is detected before the switch
			// in onTouchEvent resets the flag.
			if (!_scrollInit)
			{
				_scrollInit = true;
				return true;
			}
			
			if (mDisposed || mImage == null || mImage.get() == null)
				return false;
			
			if (!mScrollingEnabled)
				return false;
			
			if (mIsScaling)
				return false;
			
			float[] matrixValues = new float[9];
			mDrawMatrix.getValues(matrixValues);
			float scale = matrixValues[Matrix.MSCALE_X];
			
			float left = matrixValues[Matrix.MTRANS_X];
			float right = left + (mImage.get().getWidth() * scale);
			float top = matrixValues[Matrix.MTRANS_Y];
			float bottom = top + (mImage.get().getHeight() * scale);
			float padding = mPadding * scale;
			float maxWidth = mViewRect.width() - padding;
			float maxHeight = mViewRect.height() - padding;
						
			// Clamp so the image edge never passes the padding line. For example, with left -10,
			// padding 5 and distanceX -30, distanceX becomes -15 and left lands on 5. If an edge
			// is already inside the padding, movement toward it is zeroed. So an image smaller
			// than the view cannot be panned.
			if (distanceX < 0)
			{
				if (left > padding)
					distanceX = 0f;
				else if ((left - distanceX) > padding)
					distanceX = left - padding;
			}
			else if (distanceX > 0)
			{
				if (right < maxWidth)
					distanceX = 0f;
				else if ((right - distanceX) < maxWidth)
					distanceX = right - maxWidth;
			}
			
			if (distanceY < 0)
			{
				if (top > padding)
					distanceY = 0f;
				else if ((top - distanceY) > padding)
					distanceY = top - padding;
			}
			else if (distanceY > 0)
			{
				if (bottom < maxHeight)
					distanceY = 0f;
				else if ((bottom - distanceY) < maxHeight)
					distanceY = bottom - maxHeight;
			}
									
			mDrawMatrix.postTranslate(-distanceX, -distanceY);
			invalidate();
			
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}
	}

	/* Private Storage                                          */
	/************************************************************/
	/* Object and Primitive Scalars                             */
	/************************************************************/
	private Context mContext = null;
	private WeakReference<Bitmap> mImage = null;
	/**
	 * Holds at most one bitmap as a strong reference.
	 */
	private List<Bitmap> mHardImage = new ArrayList<Bitmap>();
	
	/* This handler does a lot for Pinch Zooming				*/
	private ScaleGestureDetector mScaleDetector = null;
	private GestureDetector mScrollDetector = null;
	private float mTotalScaleFactor = 1f;
	private PointF mLastFocus = null;
	private PointF mImageCenter = null;
	private Matrix mDrawMatrix = null;
	private boolean mIsScrolling = false;
	private boolean mIsScaling = false;
	private PointF mTouchDown = null;
	private View.OnClickListener mListener = null;
	private boolean mDisposed = false;
	private iImageScrollEnd mOnImageScrollEnd = null;
	private iOnImageTap mOnImageTap = null;
	private int mPadding = 0;
	private boolean mScrollingEnabled = false;
	private float mOriginalScale = 1f;
	private float mFullWidthScale = 1f;
	private float mDefaultScale = -1f;
	private iOnDraw mOnDraw = null;
	private RectF mImageRect = null;
	private RectF mViewRect = null;
	private Timer mScaleEndTimer = null;
	private String mImageId = null;
	private ImageSize mImageSize = null;
	private iOnCheckCache mOnCheckCache = null;
	
	private SwipeSettings mStrict = new SwipeSettings(10000, Device.getDIPInt(50), Device.getDIPInt(200), Device.getDIPInt(80));
	private SwipeSettings mEasy = new SwipeSettings(130, Device.getDIPInt(250), Device.getDIPInt(5000), Device.getDIPInt(80));
	private SwipeSettings mMedium = new SwipeSettings(530, Device.getDIPInt(50), Device.getDIPInt(5000), Device.getDIPInt(80));
	private iCheckCache mCheckCache = null;
	private boolean mCacheable = false;
	private boolean mExternalKeepAlive = false;
	
	private int _clicks = 0;
	private long _downTime = 0;
	private boolean _scrollInit = false;
}
