/*
 * Rotates queued promo views inside a pale yellow container added to the caller's parent, sliding
 * the current one out to the right while the next slides in from the left every eight seconds.
 * Callers chain addPromo, then call startCampaign, which inflates and measures each promo, sizes
 * the container to the tallest one, shows the first promo and starts the timer. The timer fires on
 * a background thread and posts slide to the main looper. slide and setNextSliderIndex share
 * _sliderIndex and skip dismissed promos. When no promo remains, the container animates up and is
 * hidden, and detaching the container pauses rotation until it is reattached.
 */
package com.quavazo.mynews360.logic;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PromoSlider {

    private final static String TAG = ":PromoSlider:";
    /**
     * Used as both the first delay and the repeat period of the rotation timer, in milliseconds.
     */
    private final static int SLIDE_INTERVAL_MIL = 8000;

    /**
     * Promos in slide order: index 0 is shown first, and _sliderIndex points into this list.
     */
    private List<Promo> _promos;
    private Context _context;
    private Timer _promoTimer;
    /**
     * Holds the inner RelativeLayout built by createPromoContainer, not the parent passed to the
     * constructor; every promo view is added here.
     */
    private ViewGroup _promoWrapper;
    private int _width, _sliderIndex;
    /**
     * True only while the container is detached and a timer was running at detach time, so
     * reattaching restarts rotation only for a campaign that had a live timer.
     */
    private boolean _timerHeldWhileDetached;

    public PromoSlider(Context context, ViewGroup promoWrapper) {
        _context = context;
        _promos = new ArrayList<Promo>();
        // The parent's existing layout params are changed in place to full width and content
        // height, so the parent must already have layout params when it is passed in.
        ViewGroup.LayoutParams layoutParams = promoWrapper.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        _promoWrapper = createPromoContainer(context);
        _promoWrapper.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Resumes only if detaching paused a live timer; rescheduleTimer then waits a full
                // interval before the next slide.
                if (_timerHeldWhileDetached) {
                    _timerHeldWhileDetached = false;
                    rescheduleTimer();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Stops the background timer while the view is off screen, so no slide is posted
                // for a view that is not showing.
                if (_promoTimer != null) {
                    _timerHeldWhileDetached = true;
                    cancelTimer();
                }
            }
        });
        promoWrapper.addView(_promoWrapper);
    }

    private ViewGroup createPromoContainer(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setBackgroundColor(Color.parseColor("#ffffcc"));
        layout.setVisibility(View.VISIBLE);
        return layout;
    }

    public PromoSlider addPromo(String promoName, Promo promo) {
        // A null or blank name throws. A null promo, or one whose name Promo reports as dismissed,
        // is skipped without error, and the builder is returned either way so calls can be
        // chained.
        if (Utils.isNullEmptyOrWhiteSpace(promoName)) throw new java.security.InvalidParameterException("PromoSlider.addPromo() - promoName must be unique, not null!");
        if (promo != null) {
            if (!Promo.promoDismissed(promoName)){
                promo.setName(promoName);;
                _promos.add(promo);
            }
        }
        return this;
    }

    public void startCampaign() {
        log("Start");
        // With nothing queued, the container keeps its current visibility and no timer starts.
        if (_promos.size() == 0) {return;}
        final LayoutInflater inflater = LayoutInflater.from(_context);
        // Each promo is measured at exactly the screen width with its height left unconstrained,
        // so the measured height is what its content needs.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(Device.getScreenSize().getWidth(), View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.UNSPECIFIED);

        int maxHeight = 0;
        for (final Promo p : _promos) {
            View pv = p.createPromo(inflater);
            pv.measure(widthSpec, heightSpec);
            if (pv.getMeasuredHeight() > maxHeight) {
                maxHeight = pv.getMeasuredHeight();
            }

            p.setDimensions(new Dimensions(pv.getMeasuredWidth(), pv.getMeasuredHeight()));
            _promoWrapper.addView(pv);

            p.setOnDismissListener(new Promo.OnDismissListener() {
                @Override
                public void onDismiss(Promo dismissed) {
                    log("onDismiss");
                    // Stops rotation first so the timer cannot post a slide while the remaining
                    // promos are checked.
                    cancelTimer();
                    // iterate through each promo..
                    for (Promo promo : _promos) {
                        if (!promo.isDismissed()) {
                            // if we find at least 1 remaining slide, show it immediately...reschedule next...
                            slide(_sliderIndex);
                            rescheduleTimer();
                            return;
                        }
                    }
                    // no more slides!
                    Handler handler = new Handler(_context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run () {
                            // Animates the container's top margin from the current left margin
                            // value to minus the container's height over 250 ms, moving it up out
                            // of view; when the animation ends the container is set to GONE.
                            ValueAnimator slideAnim = ValueAnimator.ofInt(((ViewGroup.MarginLayoutParams)_promoWrapper.getLayoutParams()).leftMargin, -_promoWrapper.getHeight());
                            slideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    // Update top margin
                                    int value = (Integer) animation.getAnimatedValue();
                                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) _promoWrapper.getLayoutParams();
                                    layoutParams.topMargin = value;
                                    _promoWrapper.setLayoutParams(layoutParams);
                                }
                            });
                            slideAnim.setDuration(250);
                            slideAnim.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {}

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    _promoWrapper.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {}

                                @Override
                                public void onAnimationRepeat(Animator animation) {}
                            });
                            slideAnim.start();
                        }
                    });


                }
            });
        }

        // Fixing the container at the tallest promo's height keeps it from resizing as promos of
        // different heights rotate through.
        _promoWrapper.getLayoutParams().height = maxHeight;
        _promos.get(0).show();
        _promoWrapper.setVisibility(View.VISIBLE);
        // A single promo never rotates, so no timer is started.
        if (_promos.size() == 1) {
            return;
        }
        rescheduleTimer();
    }

    /**
     * Can be called repeatedly: with no timer it only clears the field. Afterwards _promoTimer is
     * always null, which the detach listener uses to tell whether rotation was running.
     */
    private void cancelTimer() {
        if (_promoTimer != null) {
            _promoTimer.cancel();
        }
        _promoTimer = null;
    }

    /**
     * Replaces any existing timer, so only one Timer thread rotates slides. TimerTask runs on the
     * Timer's own thread, so each tick posts slide to the main looper, where view animation has to
     * run.
     */
    private void rescheduleTimer() {
        log("reschedule");
        cancelTimer();
        // create timer...switch list....
        _promoTimer = new Timer();
        _promoTimer.schedule(new TimerTask() {
            @Override public void run() {
                // get handler and run on main thread
                Handler handler = new Handler(_context.getMainLooper());
                handler.post(new Runnable() {
                    @Override public void run () {
                        slide(_sliderIndex);
                    }
                });
            }
        }, SLIDE_INTERVAL_MIL, SLIDE_INTERVAL_MIL);
    }

    /**
     * currentIndex is the index before advancing, and the outgoing promo is read from _sliderIndex
     * before setNextSliderIndex moves it. If no undismissed promo remains (-1) or the search lands
     * back on the same index, rotation stops and nothing is animated.
     */
    private void slide(int currentIndex) {
        log("Slide");
        final int width = Device.getScreenSize().getWidth();
        final Promo promo =_promos.get(_sliderIndex);
        final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) promo.getPromo().getLayoutParams();
        setNextSliderIndex();

        if (_sliderIndex == -1 || currentIndex == _sliderIndex) {
            cancelTimer();
            return;
        }

        final Promo next = _promos.get(_sliderIndex);
        next.show();
        // The incoming promo is first snapped one screen width to the left with a zero-length
        // animation that holds its end position, so it starts off screen.
        TranslateAnimation anim = new TranslateAnimation(0, -width, 0, 0);
        anim.setDuration(0);
        anim.setFillAfter(true);
        next.getPromo().startAnimation(anim);

        // Both animations run for 500 ms and start together. With a 1080 px screen, the outgoing
        // view moves from 0 to 1080 and is hidden at the end, while the incoming view moves from
        // -1080 to 0.
        TranslateAnimation a1 = new TranslateAnimation(0, width, 0, 0);
        a1.setDuration(500);
        a1.setFillAfter(true);

        a1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                log("current promo end");
                promo.getPromo().clearAnimation();
                promo.getPromo().setAnimation(null);
                promo.hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        TranslateAnimation a2 = new TranslateAnimation(-width, 0, 0, 0);
        a2.setDuration(500);
        a2.setFillAfter(true);

        a2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                log("next promo end");
                next.getPromo().clearAnimation();
                next.getPromo().setAnimation(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        promo.getPromo().startAnimation(a1);
        next.getPromo().startAnimation(a2);
    }

    /**
     * Advances one step, wrapping past the end to 0. It then searches forward to the end of the
     * list for an undismissed promo and, failing that, from 0 up to the new start. A result of -1
     * means every promo is dismissed and also cancels the timer. Example: three promos, only index
     * 1 live, current index 1. The step goes to 2 (dismissed), the second scan checks 0 and 1 and
     * settles on 1, and slide treats that as nothing to rotate to.
     */
    private void setNextSliderIndex() {
        _sliderIndex++;
        boolean found = false;
        if (_sliderIndex >= _promos.size()) {
            _sliderIndex = 0;
        }

        // try to find a promo starting at the current index
        for (int i = _sliderIndex; i < _promos.size(); i++) {
            if (!_promos.get(i).isDismissed()) {
                _sliderIndex = i;
                found = true;
                break;
            }
        }

        // if we haven't found anything, start at beginning...
        if (!found) {
            for (int i = 0; i < _sliderIndex; i++) {
                if (i != _sliderIndex && !_promos.get(i).isDismissed()) {
                    _sliderIndex = i;
                    found = true;
                    break;
                }
            }
        }

        // if still nothing found
        if (!found) {
            _sliderIndex = -1;
            cancelTimer();
        }

    }


    /**
     * The body is empty, so log calls produce no output.
     */
    private void log(String msg) {
    }




}
