/*
 * A LinearLayout that turns touches into swipe, scroll and tap callbacks. setOnSwipe or setOnTap
 * creates the GestureDetector on first use, and onTouchEvent feeds it every event. setOnScroll
 * alone creates none, so scroll callbacks arrive only after one of the other two setters has been
 * called. onFling reports a swipe only within the EASY limits, choosing the direction by the sign
 * of the horizontal velocity, and a copy of the down event lets tap report where the touch began.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SwipeableLinearLayout extends LinearLayout implements GestureDetector.OnGestureListener {
    public interface iOnSwipe {
        void fromLeft();
        void fromRight();
    }

    public interface iOnScroll {
        void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    }

    public interface iOnTap {
        void tap(MotionEvent downEvent, MotionEvent event);
    }

    /**
     * The velocity of 130 is used as is, while the distances go through Device.getDIPInt:
     * horizontal travel must lie between 80 and 5000 dip, and vertical travel must be at most 250
     * dip.
     */
    private final SwipeSettings EASY = new SwipeSettings(130, Device.getDIPInt(250), Device.getDIPInt(5000), Device.getDIPInt(80));

    private GestureDetector _gestureDetector = null;
    private iOnSwipe _onSwipe = null;
    private iOnScroll _onScroll = null;
    private iOnTap _onTap = null;
    private Context _context = null;
    private MotionEvent _downEvent = null;

    public SwipeableLinearLayout(Context context) {
        super(context);
        _context = context;
    }

    public SwipeableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public SwipeableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
    }

    public SwipeableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        _context = context;
    }

    public void setOnSwipe(final iOnSwipe onSwipe) {
        _onSwipe = onSwipe;
        if(_gestureDetector == null)
            _gestureDetector = new GestureDetector(_context, this);
    }

    public void setOnScroll(final iOnScroll onScroll) {
        _onScroll = onScroll;
    }

    public void setOnTap(final iOnTap onTap) {
        _onTap = onTap;
        if(_gestureDetector == null)
            _gestureDetector = new GestureDetector(_context, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The detector sees each event before the switch, so gestures are still found even though
        // DOWN and UP are consumed here. Its return value is ignored, which is why onDown's false
        // has no effect.
        if(_gestureDetector != null)
            _gestureDetector.onTouchEvent(event);

        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A copy is kept because the framework may reuse the event object once dispatch
                // ends.
                _downEvent = MotionEvent.obtain(event);
                // Consuming ACTION_DOWN is what makes the view receive the following move and up
                // events of the same gesture.
                return true;

            case MotionEvent.ACTION_UP:
                return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if(_onTap != null)
            _onTap.tap(_downEvent, e);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if(_onScroll != null)
            _onScroll.onScroll(e1, e2, distanceX, distanceY);
        // Returning false leaves the scroll unconsumed.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Example: velocity 200, horizontal travel 100 dip and vertical travel 30 dip passes every
        // check, but horizontal travel of 60 dip fails the minimum.
        float absVelocityX = Math.abs(velocityX);
        float deltaX = Math.abs(e1.getX() - e2.getX());
        float deltaY = Math.abs(e1.getY() - e2.getY());

        if(absVelocityX < EASY.MinVelocity)
            return false;

        if(deltaX > EASY.MaxXDistance)
            return false;

        if(deltaX < EASY.MinXDistance)
            return false;

        if(deltaY > EASY.MaxYDistance)
            return false;

        // A positive velocityX means the finger moved to the right, which is reported as fromLeft.
        if(_onSwipe != null)
            if(velocityX > 0)
                _onSwipe.fromLeft();
            else
                _onSwipe.fromRight();

        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onShowPress(MotionEvent e) {

    }
}
