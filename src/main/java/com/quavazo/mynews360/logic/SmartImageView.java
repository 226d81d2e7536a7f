/*
 * Image view that can free its bitmap's memory once and then stops drawing, so a recycled bitmap
 * is not rendered. It ignores null or recycled bitmaps passed to setImageBitmap and holds a
 * redownload callback together with its instruction bundle.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SmartImageView extends AppCompatImageView {

    private Context mContext = null;
    private boolean mDisposed = false;
    private iRedownloadable mRedownload = null;
    private Bundle mDownloadInstructions = null;

    public SmartImageView(Context context)
    {
        super(context);
        this.mContext = context;
    }
    public SmartImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.mContext = context;
    }

    public void setRedownload(iRedownloadable redownload, Bundle intructions) {
        mRedownload = redownload;
        mDownloadInstructions = intructions;
    }

    /**
     * Runs at most once. The flag is set before the drawable is checked, so onDraw stops drawing
     * even when there is no BitmapDrawable to recycle.
     */
    public void dispose()
    {
        // if we've already been disposed, bail out
        if (mDisposed) return;
        mDisposed = true;

        Drawable drawable = super.getDrawable();
        if (drawable == null || !(drawable instanceof BitmapDrawable)) return;

        ((BitmapDrawable)drawable).getBitmap().recycle();
    }

    @Override
    public void setImageBitmap(Bitmap bmp) {
        if(bmp != null && !bmp.isRecycled()) {
            super.setImageBitmap(bmp);
        }
    }

    /**
     * Any exception thrown while drawing is caught here and not passed on to the caller.
     */
    @Override
    public void onDraw(Canvas canvas) {

        // if we're disposed, bail out of here
        if (mDisposed) return;

        try {
            super.onDraw(canvas);
        } catch (Exception ex) {}
    }

    /**
     * Callback that produces a Bitmap from an instructions bundle; the view stores one through
     * setRedownload.
     */
    public interface iRedownloadable {
        public Bitmap download(Bundle instructions);
    }
}
