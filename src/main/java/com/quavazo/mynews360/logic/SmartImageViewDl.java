/*
 * An image view that gets its bitmap through two pluggable callbacks: a synchronous cache lookup
 * tried from onDraw, then a background download. It keeps the bitmap mainly in a SoftReference and
 * draws it itself with a matrix worked out from the scale type, and onMeasure sizes the view from
 * the bitmap's aspect ratio. setUrl or setInterfaces installs the callbacks. onDraw reads the soft
 * reference, falls back to the cache lookup, and otherwise starts an AsyncTask that stores its
 * result and may invalidate. After a successful draw the measure specs are locked and reused.
 * Inside a ScrollView, scroll events toggle visibility, and hiding the view drops its pinned
 * bitmap.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatImageView;

import com.quavazo.mynews360.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class SmartImageViewDl extends AppCompatImageView {

    /**
     * Called synchronously from onDraw on the UI thread when the soft reference is empty;
     * returning null lets onDraw go on to start a download.
     */
    public interface iCheckCache {
        Bitmap checkCache();
    }

    /**
     * Run on an AsyncTask worker thread by download(); a null result leaves the view empty unless
     * error swapping is enabled, in which case the fallback drawable is shown.
     */
    public interface iDownload {
        Bitmap download();
    }

    protected iDownload _download;
    protected iCheckCache _checkCache;
    protected boolean _keepAlive;
    protected boolean _swapErrorImage;
    /**
     * Main holder of the displayed bitmap; if the garbage collector clears it, the next onDraw
     * repeats the cache check and, failing that, the download.
     */
    protected SoftReference<Bitmap> _bitmapWeak;
    /**
     * Holds at most one bitmap, because createHardReference adds only while the list is empty; it
     * keeps the current image from being collected while it is on screen.
     */
    protected List<Bitmap> _bitmapHard;
    protected boolean _useSetMatrix;
    /**
     * Set by onMeasure only while a bitmap is present; getDrawMatrix will not produce a matrix
     * until it exists.
     */
    protected Dimensions _appliedDims;
    protected int _maxWidth, _maxHeight;
    protected boolean _overrideHeightSpec;
    protected int _heightSpecOverride;
    /**
     * The second flag records that onAttachedToWindow has run its scroll hookup, after which
     * disableScrollStateChanges throws.
     */
    protected boolean _disableScrollStateChanges, _disableScrollStateChangesNo;
    protected ScrollView _scrollView;
    protected boolean _useTopCrop, _useMtsCrop;
    protected boolean _firstDraw;

    protected int _widthMode, _heightMode;
    protected int _widthSpec, _heightSpec;
    /**
     * Both become non-null in onDraw once a matrix is obtained; from then on onMeasure reuses them
     * and skips its own calculation.
     */
    protected Integer _widthSpecLock, _heightSpecLock;

    /**
     * Each construction increments the static counter, so every view gets its own number in the
     * log tag, e.g. the third view created logs as :SmartImageDl:3:.
     */
    protected final int TAG_ID = ++_id;
    protected final String TAG = ":SmartImageDl:" + TAG_ID + ":";
    protected static boolean _done;
    /**
     * _scrollDist is static, so scroll movement from any instance counts toward the threshold
     * checked by every instance.
     */
    protected static int _id, _scrollDist;
    /**
     * Number of views currently pinning a bitmap, raised by createHardReference and lowered by
     * clearHardReference.
     */
    protected static int _hardReferences;

    public SmartImageViewDl(final Context context) {
        super(context);
        // Makes sure onDraw is called even though no drawable is given to ImageView, since the
        // bitmap is drawn here directly.
        super.setWillNotDraw(false);
        _swapErrorImage = false;
        _firstDraw =true;
    }

    public SmartImageViewDl(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        super.setWillNotDraw(false);
        _swapErrorImage = false;
        _firstDraw =true;
    }

    protected boolean _disposed;

    /**
     * Recycles both the soft-held and the pinned bitmaps; the flag makes repeated calls no-ops and
     * makes onDraw return without drawing from then on.
     */
    public void dispose() {
        if (_disposed) return;
        _disposed = true;

        if (_bitmapWeak != null) {
            final Bitmap b = _bitmapWeak.get();
            if (b != null) {
                b.recycle();
                _bitmapWeak = null;
            }
        }

        if (_bitmapHard != null) {
            for (final Bitmap b : _bitmapHard) {
                if (b != null) {
                    b.recycle();
                }
            }
            _bitmapHard.clear();
        }
    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        // Stores the bitmap only in the soft reference instead of handing it to ImageView, so it
        // is drawn by onDraw's own matrix; no layout is requested, so the size follows at the next
        // measure pass.
        _bitmapWeak = new SoftReference<Bitmap>(bm);
        Utils.log_d(TAG, "setImageBitmap", false);
        super.invalidate();
        Utils.log_d(TAG, "invalidate", false);
    }

    /**
     * Does nothing when both callbacks are null; otherwise replaces both fields, so passing one
     * null clears that one. With retrieve, a download starts that will not invalidate when it
     * finishes.
     */
    public void setInterfaces(final iCheckCache checkCache, final iDownload download, final boolean retrieve) {
        if (download == null && checkCache == null) return;
        _checkCache = checkCache;
        _download = download;

        if (retrieve) {
            download(false);
        }
    }

    public void setUrl(final String url, final boolean retrieve) {
        setUrl(url, retrieve, false);
    }

    public void setSwap() {
        _swapErrorImage = true;
    }

    public void disableScrollStateChanges() {
        // Must run before attachment: onAttachedToWindow sets the guard flag that makes a later
        // call throw.
        if (_disableScrollStateChangesNo) throw new IllegalStateException("The disabling of Scroll State Changes must be done before it is attached to the window.");
        _disableScrollStateChanges = true;
    }

    public void setUrl(final String url, final boolean retrieve, final boolean preDraw, final boolean swapOnError) {
        _swapErrorImage = swapOnError;
        setUrl(url, retrieve, preDraw);
    }

    /**
     * Each call replaces both callbacks for the new url. A task already running is not cancelled,
     * and download() returns early while one is pending.
     */
    public void setUrl(final String url, final boolean retrieve, final boolean preDraw) {
        _checkCache = new iCheckCache() {
            @Override
            public Bitmap checkCache() {
                Bitmap bitmap = null;

                final SoftReference<Bitmap> bitmapCache = BitmapCache.getBitmap(url);
                if (bitmapCache != null) {
                    bitmap = bitmapCache.get();
                }

                // A missed memory-cache lookup falls back to a disc-only fetch, which runs on the
                // calling thread, here the UI thread from onDraw.
                return bitmap == null ? Image.downloadRawBitmap(url, DownloadOptions.discOnly()) : bitmap;
            }
        };

        _download = new iDownload() {
            @Override
            public Bitmap download() {
                // The background fetch uses the checkDisc options, unlike the disc-only lookup
                // above.
                return Image.downloadRawBitmap(url, DownloadOptions.checkDisc());
            }
        };

        if (retrieve) {
            download(preDraw);
        }
    }

    public void useTopCrop(final boolean value) {
        _useTopCrop = value;
    }

    public void useMtsCrop(final boolean value) {
        _useMtsCrop = value;
    }

    /**
     * Pins whatever the soft reference currently holds, or nothing if it has been cleared.
     */
    protected void createHardReference() {
        final Bitmap bitmap = _bitmapWeak == null ? null : _bitmapWeak.get();
        createHardReference(bitmap);
    }

    protected void createHardReference(final Bitmap bitmap) {
        // _keepAlive is set even when nothing ends up pinned. While the list is non-empty, later
        // calls change nothing, so the counter rises once per pin.
        _keepAlive = true;

        if (_bitmapHard == null) {
            _bitmapHard = new ArrayList<Bitmap>();
        }

        if (_bitmapHard.size() > 0) return;
        if (bitmap == null) return;

        _bitmapHard.add(bitmap);
        // Re-wraps the pinned bitmap so the soft reference and the pin point to the same object.
        _bitmapWeak = new SoftReference<Bitmap>(bitmap);
        ++_hardReferences;
    }

    protected void clearHardReference() {
        _keepAlive = false;

        if (_bitmapHard == null) return;
        if (_bitmapHard.size() == 0) return;

        // Decrements only when a bitmap was actually held, which pairs with the single increment
        // in createHardReference.
        _bitmapHard.clear();
        --_hardReferences;
    }

    protected AsyncTask<Void, Void, Bitmap> _downloadTask;

    protected void download(final boolean preDraw) {
        if (_download == null) return;
        // At most one task per view; onPostExecute resets the field on every path so later calls
        // can start a new one.
        if (_downloadTask != null) return;

        Utils.log_d(TAG, "download method", false);
        // THREAD_POOL_EXECUTOR lets downloads for several views run in parallel instead of one
        // after another on the serial executor.
        _downloadTask = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(final Void... params) {
                // The field is read when the task runs, so a callback replaced after the task was
                // created is the one used.
                return _download != null ? _download.download() : null;
            }

            @Override
            protected void onPostExecute(Bitmap b) {
                if (b == null) {
                    if (!_swapErrorImage) {
                        // Without swapping, a failed fetch stores nothing and frees the slot, so
                        // the next onDraw tries the cache and the download again.
                        _downloadTask = null;
                        return;
                    }
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.pagenotavailable);
                }

                _bitmapWeak = new SoftReference<Bitmap>(b);
                // Without preDraw the result is stored but no redraw is requested; it shows at the
                // next draw.
                if (preDraw) {
                    SmartImageViewDl.super.invalidate();
                }
                _downloadTask = null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected Matrix getDrawMatrix(final Bitmap b) {
        // Returns null, after asking for layout and a redraw, until onMeasure has recorded
        // dimensions with a bitmap; otherwise the matrix maps the bitmap onto the measured size
        // according to the crop flags or scale type.
        if (_useSetMatrix) return super.getMatrix();
        if (_appliedDims == null) {
            super.requestLayout();
            super.invalidate();
            return null;
        }

        final Matrix m = new Matrix();
        float w = 0f, h = 0f;
        float scale = 1f;

        final RectF viewRectF = new RectF(0f, 0f, super.getMeasuredWidth(), super.getMeasuredHeight());
        final RectF srcRect = new RectF(0f, 0f, (float) b.getWidth(), (float) b.getHeight());

        // A portrait bitmap turns top crop on in the field, and it stays on for later bitmaps;
        // other bitmaps switch the view's scale type to CENTER_CROP.
        if (_useMtsCrop) {
            if (b.getHeight() > b.getWidth()) {
                _useTopCrop = true;
            } else {
                super.setScaleType(ScaleType.CENTER_CROP);
            }
        }

        // Scales until the bitmap covers the view, with no translation, so the top-left stays
        // anchored. Example: a 100x200 bitmap in a 300x300 view gives 30000 > 60000 false, so
        // scale = 300/100 = 3, and the top 300 rows of a 300x600 image are shown.
        if (_useTopCrop) {
            final boolean oH = b.getWidth() * super.getMeasuredHeight() > super.getMeasuredWidth() * b.getHeight();
            scale = oH ? ((float) super.getMeasuredHeight() / (float) b.getHeight()) : ((float) super.getMeasuredWidth() / (float) b.getWidth());

            m.setScale(scale, scale);
            return m;
        }

        switch (super.getScaleType()) {
            case FIT_CENTER:
                m.setRectToRect(srcRect, viewRectF, Matrix.ScaleToFit.CENTER);
                break;

            case FIT_START:
                m.setRectToRect(srcRect, viewRectF, Matrix.ScaleToFit.START);
                break;

            case FIT_END:
                m.setRectToRect(srcRect, viewRectF, Matrix.ScaleToFit.END);
                break;

            case FIT_XY:
                m.setRectToRect(srcRect, viewRectF, Matrix.ScaleToFit.FILL);
                break;

            case CENTER_INSIDE:
                // Limits are the larger of the stored max and the measured size; the bitmap is
                // only scaled down, never up. Example: 800x400 into 400x400 with no max gives
                // scale min(0.5, 1) = 0.5, a 400x200 image offset by (0, 100).
                final float mW = Math.max(_maxWidth, super.getMeasuredWidth());
                final float mH = Math.max(_maxHeight, super.getMeasuredHeight());

                final float fitWidth = Math.min(mW, b.getWidth());
                final float fitHeight = Math.min(mH, b.getHeight());

                scale = b.getWidth() > fitWidth || b.getHeight() > fitHeight ? Math.min(fitWidth / b.getWidth(), fitHeight / b.getHeight()) : 1f;
                w = Math.round((super.getMeasuredWidth() - (b.getWidth() * scale)) * 0.5f);
                h = Math.round((super.getMeasuredHeight() - (b.getHeight() * scale)) * 0.5f);

                m.setScale(scale, scale);
                m.postTranslate(w, h);
                break;

            case CENTER_CROP:
                // Compares aspect ratios by cross-multiplying. A relatively wider bitmap is scaled
                // to the view height and centred horizontally. Example: 400x200 into 300x300 gives
                // 120000 > 60000, scale 1.5, a 600x300 image, and x offset -150.
                final boolean oH2 = b.getWidth() * super.getMeasuredHeight() > super.getMeasuredWidth() * b.getHeight();
                scale = oH2 ? ((float) super.getMeasuredHeight() / (float) b.getHeight()) : ((float) super.getMeasuredWidth() / (float) b.getWidth());

                if (oH2) {
                    w = (super.getMeasuredWidth() - (b.getWidth() * scale)) * 0.5f;
                    h = 0f;
                } else {
                    w = 0f;
                    h = (super.getMeasuredHeight() - (b.getHeight() * scale)) * 0.5f;
                }

                m.setScale(scale, scale);
                m.postTranslate(Math.round(w), Math.round(h));
                break;

            case CENTER:
                // No scaling; the offsets go negative when the bitmap is larger than the view,
                // which crops it evenly on both sides.
                w = Math.round((super.getMeasuredWidth() - b.getWidth()) * 0.5f);
                h = Math.round((super.getMeasuredHeight() - b.getHeight()) * 0.5f);
                m.setTranslate(w, h);
                break;

            case MATRIX:
                // Like the _useSetMatrix case, this returns View.getMatrix(), the view's own
                // transformation matrix.
                return super.getMatrix();
        }

        return m;
    }

    /**
     * These override ImageView's setters without calling super. super.getMaxWidth() in onMeasure
     * is therefore unaffected. In onMeasure a positive _maxHeight caps the height, a negative one
     * ties the height to the width, and zero means no cap.
     */
    public void setMaxHeight(int height) {
        _maxHeight = height;
    }

    public void setMaxWidth(int width) {
        _maxWidth = width;
    }

    public void setHeight(int height) {
        // Forces an EXACTLY height spec on each unlocked measure pass; it does not request a
        // layout itself.
        _overrideHeightSpec = true;

        _heightSpecOverride = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        _heightSpec = _heightSpecOverride;
    }

    @Override
    public void setImageMatrix(Matrix m) {
        super.setImageMatrix(m);
        // Once an explicit image matrix is set, getDrawMatrix stops computing its own matrix.
        _useSetMatrix = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_disableScrollStateChanges) return;
        _disableScrollStateChangesNo = true;

        // Walks up to the nearest ScrollView ancestor; without one, no listener is added and
        // _scrollView stays null.
        ViewParent vp = super.getParent();
        while (vp != null && !(vp instanceof ScrollView)) {
            vp = vp.getParent();
        }

        if (vp == null || !(vp instanceof ScrollView)) return;
        _scrollView = (ScrollView) vp;
        _scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            private int oldScrollY = 0;

            @Override
            public void onScrollChanged() {
                final int current = _scrollView.getScrollY();
                // Adds the absolute scroll delta to the shared counter. Nothing here resets it, so
                // once it passes 100 dip, converted by Device.getDIP, every later scroll event
                // recomputes visibility.
                _scrollDist += Math.abs(current - oldScrollY);

                if (_scrollDist > Device.getDIP(100)) {
                    int[] absoluteScroll = new int[2];
                    int[] absolute = new int[2];
                    _scrollView.getLocationOnScreen(absoluteScroll);
                    SmartImageViewDl.this.getLocationOnScreen(absolute);
                    // The margin is 1.5 view heights, e.g. 300px for a 200px view. top and bottom
                    // are measured from the ScrollView's top edge on screen.
                    int threshold = (int) (SmartImageViewDl.this.getHeight() * 1.5);
                    int top = absolute[1] - absoluteScroll[1];
                    int bottom = top + SmartImageViewDl.this.getHeight();

                    // Set when scrollY decreased. In both directions the view is shown only while
                    // it lies within the margin around the ScrollView's visible height.
                    boolean down = oldScrollY > current;
                    if (down) {
                        if (top > (_scrollView.getHeight() + threshold)) {
                            SmartImageViewDl.this.setVisibility(INVISIBLE);
                        } else if (bottom > -threshold) {
                            SmartImageViewDl.this.setVisibility(VISIBLE);
                        } else {
                            SmartImageViewDl.this.setVisibility(INVISIBLE);
                        }
                    } else {
                        if (bottom < -threshold) {
                            SmartImageViewDl.this.setVisibility(INVISIBLE);
                        } else if (top < (_scrollView.getHeight() + threshold)) {
                            SmartImageViewDl.this.setVisibility(VISIBLE);
                        } else {
                            SmartImageViewDl.this.setVisibility(INVISIBLE);
                        }
                    }
                }

                oldScrollY = current;
            }
        });
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Becoming visible triggers a redraw, which may pin the bitmap again; invisible or gone
        // unpins it so that it can be collected.
        switch (visibility) {
            case SmartImageViewDl.VISIBLE:
                super.invalidate();
                break;

            case SmartImageViewDl.INVISIBLE:
            case SmartImageViewDl.GONE:
                clearHardReference();
                break;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Locked specs from an earlier draw win over the parent's specs and over setHeight.
        if (_widthSpecLock != null && _heightSpecLock != null) {
            widthSpec = _widthSpecLock;
            heightSpec = _heightSpecLock;
        } else {
            if (_overrideHeightSpec) heightSpec = _heightSpecOverride;

            _widthMode = MeasureSpec.getMode(widthSpec);
            _heightMode = MeasureSpec.getMode(heightSpec);

            // A max height turns any non-exact height mode into AT_MOST.
            if (_heightMode != MeasureSpec.EXACTLY && _maxHeight != 0) {
                _heightMode = MeasureSpec.AT_MOST;
            }

            // Negative sizes are upper bounds, WRAP_CONTENT takes the bitmap's size
            int width = 0;
            int height = 0;
            int maxWidth = 0;
            // On API 15 and below the width limit is the nearest ScrollView ancestor's current
            // width, or 0 with none. Otherwise it is ImageView's max width, which defaults to
            // Integer.MAX_VALUE, meaning no limit.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                ViewParent parent = super.getParent();
                while (parent != null && !(parent instanceof ScrollView)) {
                    parent = parent.getParent();
                }

                if (parent != null) {
                    maxWidth = ((View) parent).getWidth();
                }
            } else {
                maxWidth = super.getMaxWidth();
            }

            // With no limit, the parent's width spec decides; a finite limit becomes a negative
            // bound with the mode forced to AT_MOST. A limit of 0 yields width 0, which the later
            // branches treat as an exact width of 0.
            if (maxWidth == Integer.MAX_VALUE || maxWidth == Integer.MIN_VALUE) {
                switch (_widthMode) {
                    case MeasureSpec.UNSPECIFIED:
                        width = WRAP_CONTENT;
                        break;
                    case MeasureSpec.AT_MOST:
                        width = -MeasureSpec.getSize(widthSpec);
                        break;
                    case MeasureSpec.EXACTLY:
                        width = MeasureSpec.getSize(widthSpec);
                        break;
                }
            } else {
                width = -maxWidth;
                _widthMode = MeasureSpec.AT_MOST;
            }

            switch (_heightMode) {
                case MeasureSpec.UNSPECIFIED:
                    height = WRAP_CONTENT;
                    break;
                case MeasureSpec.AT_MOST:
                    if (_maxHeight < 0) {
                        // Ties height to width; e.g. an exact width of 300 gives height -300, a
                        // bound of at most 300. A width that is already a bound or WRAP_CONTENT is
                        // copied as is.
                        height = _widthMode == MeasureSpec.EXACTLY ? -width : width;
                    } else if (_maxHeight > 0) {
                        height = -_maxHeight;
                    } else {
                        height = -MeasureSpec.getSize(heightSpec);
                    }
                    break;
                case MeasureSpec.EXACTLY:
                    height = MeasureSpec.getSize(heightSpec);
                    break;
            }

            final Bitmap b = _bitmapWeak == null ? null : _bitmapWeak.get();
            if (b != null) {
                // Example of a WRAP_CONTENT height with a width bound of -400: a 1000x500 bitmap
                // gives calcW = min(1000, 400) = 400 and calcH = round(400 / 2.0) = 200.
                _appliedDims = new Dimensions(width, height);
                if (_appliedDims.getHeight() == WRAP_CONTENT) {
                    if (_appliedDims.getWidth() == WRAP_CONTENT) {
                        widthSpec = MeasureSpec.makeMeasureSpec(b.getWidth(), MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(b.getHeight(), MeasureSpec.EXACTLY);
                    } else if (_appliedDims.getWidth() < 0) {
                        int calcW = Math.min(b.getWidth(), Math.abs(_appliedDims.getWidth()));
                        int calcH = Math.round(calcW / ((float) b.getWidth() / (float) b.getHeight()));

                        widthSpec = MeasureSpec.makeMeasureSpec(calcW, MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(calcH, MeasureSpec.EXACTLY);
                    } else {
                        float aspect = (float) b.getWidth() / (float) b.getHeight();
                        int calcH = Math.round(_appliedDims.getWidth() / aspect);

                        widthSpec = MeasureSpec.makeMeasureSpec(_appliedDims.getWidth(), MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(calcH, MeasureSpec.EXACTLY);
                    }
                } else if (_appliedDims.getHeight() < 0) {
                    int maxHeight = Math.abs(_appliedDims.getHeight());

                    if (_appliedDims.getWidth() == WRAP_CONTENT) {
                        // Example: a 1000x500 bitmap with a height bound of 300 gives calcH = 300
                        // and calcW = round(300 * 2.0) = 600.
                        int calcH = Math.min(b.getHeight(), maxHeight);
                        int calcW = Math.round(calcH * ((float) b.getWidth() / (float) b.getHeight()));

                        widthSpec = MeasureSpec.makeMeasureSpec(calcW, MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(calcH, MeasureSpec.EXACTLY);
                    } else if (_appliedDims.getWidth() < 0) {
                        // When both sides are bounds, each is clamped on its own, so the aspect
                        // ratio is not kept.
                        widthSpec = MeasureSpec.makeMeasureSpec(Math.min(Math.abs(_appliedDims.getWidth()), b.getWidth()), MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(Math.min(maxHeight, b.getHeight()), MeasureSpec.EXACTLY);
                    } else {
                        float aspect = (float) b.getWidth() / (float) b.getHeight();
                        int calcH = Math.round(_appliedDims.getWidth() / aspect);

                        widthSpec = MeasureSpec.makeMeasureSpec(_appliedDims.getWidth(), MeasureSpec.EXACTLY);
                        // An exact width sets the height by aspect ratio, then the height is
                        // clamped to the bound.
                        heightSpec = MeasureSpec.makeMeasureSpec(Math.min(calcH, maxHeight), MeasureSpec.EXACTLY);
                    }
                } else {
                    if (_appliedDims.getWidth() == WRAP_CONTENT) {
                        float aspect = (float) b.getWidth() / (float) b.getHeight();
                        int calcW = Math.round(_appliedDims.getHeight() * aspect);

                        widthSpec = MeasureSpec.makeMeasureSpec(calcW, MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(_appliedDims.getHeight(), MeasureSpec.EXACTLY);
                    } else if (_appliedDims.getWidth() < 0) {
                        int maxWidth2 = Math.abs(_appliedDims.getWidth());
                        float aspect = (float) b.getWidth() / (float) b.getHeight();
                        int calcW = Math.round(_appliedDims.getHeight() * aspect);

                        widthSpec = MeasureSpec.makeMeasureSpec(Math.min(calcW, maxWidth2), MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(_appliedDims.getHeight(), MeasureSpec.EXACTLY);
                    } else {
                        widthSpec = MeasureSpec.makeMeasureSpec(_appliedDims.getWidth(), MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(_appliedDims.getHeight(), MeasureSpec.EXACTLY);
                    }
                }
            } else if (_download == null && _checkCache == null) {
                // With no bitmap and no callbacks, the computed sizes are used directly as exact
                // specs.
                widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else {
                // A source exists but no bitmap is loaded yet: the view is kept at 1x1 rather than
                // zero while onDraw starts the retrieval.
                widthSpec = MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY);
                heightSpec = MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY);
            }

            // Saved so that onDraw can lock them once it has drawn.
            _widthSpec = widthSpec;
            _heightSpec = heightSpec;
        }


        // ImageView.onMeasure then measures again with the same specs, and its
        // setMeasuredDimension call replaces the values set here.
        super.setMeasuredDimension(widthSpec, heightSpec);
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if (_disposed) return;

        Bitmap b = _bitmapWeak == null ? null : _bitmapWeak.get();
        if (b == null) {
            if (_checkCache != null) {
                // Runs synchronously on the UI thread; even a null result is wrapped, so the next
                // draw repeats the check.
                b = _checkCache.checkCache();
                _bitmapWeak = new SoftReference<Bitmap>(b);
            }
        }

        if (b == null && _download != null) {
            // preDraw is true, so the result invalidates the view when it arrives; the call is
            // ignored while a task is already running.
            this.download(true);
            return;
        }

        if (b == null) return;
        boolean onScreen = true;
        // Only while _firstDraw is set and a ScrollView ancestor exists: the view counts as off
        // screen only when both edges lie beyond the same 1.5-height margin above or below.
        if (_firstDraw && _scrollView != null) {
            int[] absoluteScroll = new int[2];
            int[] absolute = new int[2];
            _scrollView.getLocationOnScreen(absoluteScroll);
            SmartImageViewDl.this.getLocationOnScreen(absolute);
            int threshold = (int) (SmartImageViewDl.this.getHeight() * 1.5);
            int top = absolute[1] - absoluteScroll[1];
            int bottom = top  + SmartImageViewDl.this.getHeight();
            onScreen = !((bottom <= -threshold && top <= -threshold) || (top >= (_scrollView.getHeight() + threshold) && bottom >= (_scrollView.getHeight() + threshold)));

        }


        if(onScreen) {
            // Pins the bitmap only when on screen or outside any ScrollView.
            this.createHardReference(b);
        }

        final Matrix m = getDrawMatrix(b);
        // Layout has not recorded dimensions yet; getDrawMatrix already requested layout and a
        // redraw.
        if (m == null) return;

        // Freezes the current specs so later measure passes keep the size that was just drawn.
        _widthSpecLock = _widthSpec;
        _heightSpecLock = _heightSpec;

        try {
            // ImageView draws its own drawable, if any, underneath, and the bitmap is drawn over
            // it; errors such as drawing a recycled bitmap are logged instead of rethrown.
            super.onDraw(canvas);
            canvas.save();
            canvas.drawBitmap(b, m, null);
            canvas.restore();
        } catch (final Exception ex) {
            Utils.log_e(TAG, "Bitmap Error: " + ex.getMessage(), false);
        }

    }
}
