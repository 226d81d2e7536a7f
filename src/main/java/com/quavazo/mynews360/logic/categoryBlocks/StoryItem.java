/*
 * Base for story views: holds the context, the inflated ViewGroup, a click listener and layout
 * dimensions, and gives subclasses divider views and tap handling. Subclasses implement inflate,
 * update, getView and storiesConsumed. setOnClickListener has to come before inflate, and
 * addOnClickToInflated wires taps only once both a listener and an inflated view exist. A tap
 * opens the story's source link in a browser when there is one, and otherwise goes to the
 * listener.
 */
package com.quavazo.mynews360.logic.categoryBlocks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;

public abstract class StoryItem {
    /**
     * Divider thickness of 1 dip and margin of 5 dip, converted once when the class loads.
     */
    public static final int DIVIDER_WIDTH = Device.getDIPInt(1);
    public static final int DIVIDER_MARGARINE = Device.getDIPInt(5);

    public interface OnClickListener{
        void onClick(BlockData blockData);
    }

    protected Context _context;
    protected ViewGroup _inflated;
    protected OnClickListener _onClickListener;
    protected Dimensions _layoutDims;
    protected float _layoutWeight;
	/**
	 * Set only by the two-argument setLayoutDims, telling subclasses to apply _layoutWeight.
	 */
	protected boolean _useLayoutWeight;

    protected StoryItem(Dimensions defaultLayoutDims) {
        _layoutDims = defaultLayoutDims;
    }

    public void setLayoutDims(Dimensions dimensions) {
        // Copies the width and height into a new Dimensions, so this item holds its own instance.
        _layoutDims = new Dimensions(dimensions.getWidth(), dimensions.getHeight());
    }

	public void setLayoutDims(Dimensions dimensions, float layoutWeight) {
		_layoutDims = new Dimensions(dimensions.getWidth(), dimensions.getHeight());
		_layoutWeight = layoutWeight;
		_useLayoutWeight = true;
	}

	public abstract ViewGroup getView();

    protected View verticalDivider() {
        return verticalDivider(_context, DIVIDER_MARGARINE, DIVIDER_MARGARINE);
    }

    protected View verticalDivider(int sides) {
        return verticalDivider(_context, sides, sides);
    }

    protected View verticalMargin(int sides) {
        // Left margin of sides, no right margin and zero width, so the view only takes up space.
        return verticalDivider(_context, sides, 0 ,0);
    }

    protected void addOnClickToInflated(final BlockData blockData) {
        if (_onClickListener != null && _inflated != null) {
            _inflated.setOnTouchListener(new View.OnTouchListener() {
                private MotionEvent _downEvent;
                private long _downTime;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A tap is an up within 150 ms of the down, with under 10 dip of movement on
                    // each axis. For example, a 100 ms press moving 4 dip counts as a tap, while a
                    // 200 ms press does not.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            _downEvent = MotionEvent.obtain(event);
                            _downTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:
						// An up with no recorded down is stored as the starting point, and the
						// event is left unconsumed.
						if (_downEvent == null){
							_downEvent = MotionEvent.obtain(event);
							_downTime = System.currentTimeMillis();
							return false;
						}
                            long time = Math.abs(_downTime - System.currentTimeMillis());
                            float deltaX = Math.abs(_downEvent.getX() - event.getX());
                            float deltaY = Math.abs(_downEvent.getY() - event.getY());
                            if (time < 150 && deltaX < Device.getDIP(10) && deltaY < Device.getDIP(10)) {
                                if (_onClickListener != null) {
                                    // A story with a source link opens it with an ACTION_VIEW
                                    // intent instead of calling the listener.
                                    if (blockData != null && blockData.Story != null && blockData.Story.hasSourceLink()) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                        browserIntent.setData(Uri.parse(blockData.Story.getSourceLink()));
                                        _context.startActivity(browserIntent);
                                    } else {
                                        _onClickListener.onClick(blockData);
                                    }
                                }
                                return true;
                            }
                            break;
                    }
                    // Every other action, including moves and slow or long ups, is consumed as
                    // well.
                    return true; // Consume the touch event so the underlying view
                    // can't win
                }
            });
        }
    }

    public static View verticalDivider(Context context, int leftMargin, int rightMargin) {
        return verticalDivider(context, leftMargin, rightMargin, DIVIDER_WIDTH);
    }

    public static View verticalDivider(Context context, int leftMargin, int rightMargin, int width) {
        LinearLayout d = new LinearLayout(context);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        ll.leftMargin = leftMargin;
        ll.rightMargin = rightMargin;
        d.setLayoutParams(ll);
        d.setBackgroundResource(R.color.main_menu_divider_color);
        return d;
    }

    /**
     * Total horizontal space a vertical divider takes: 1 + 2 × 5 = 11 dip.
     */
    public static int getVerticalDividerMeasure() {
        return DIVIDER_WIDTH + (2 * DIVIDER_MARGARINE);
    }



    public View horizontalDivider() {
        return horizontalDivider(_context);
    }

    public static View horizontalDivider(Context context) {
        LinearLayout d = new LinearLayout(context);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DIVIDER_WIDTH);
        ll.bottomMargin = ll.topMargin = DIVIDER_MARGARINE;
        d.setLayoutParams(ll);
        d.setBackgroundResource(R.color.main_menu_divider_color);
        return d;
    }

    /**
     * Same sum for horizontal dividers, whose margins sit above and below.
     */
    public static int getHorizontalDividerMeasure() {
        return DIVIDER_WIDTH + (2 * DIVIDER_MARGARINE);
    }



    public void setOnClickListener(OnClickListener listener) {
        // The listener is checked when the inflated view gets its touch handler, so it must be set
        // first; once a view exists, this throws.
        if (_inflated != null)
            throw new RuntimeException("You must call setOnClickListener before the view is inflated!");
        _onClickListener = listener;
    }

    public abstract void inflate();
    public abstract void update();

    /**
     * Number of stories this item took from the list; BlockFactory adds it to its story and ad
     * counters.
     */
    public abstract int storiesConsumed();
}
