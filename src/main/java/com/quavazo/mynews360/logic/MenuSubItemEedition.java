/*
 * Builds a menu row for a subscription's e-edition: a text label plus a calendar icon on the
 * right. Tapping the icon downloads the subscription's run dates on a background thread. Back on
 * the main thread, it closes the main menu and shows an ActiveCalendar opened at the current month
 * with those dates set as active. Picking a date hands the formatted date to whatever DateClick is
 * registered at that moment. The subscription is set by create, and the activity passed to getView
 * must be a MyNewsActivity.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.Rundates;
import com.quavazo.mynews360.api.Subscription;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Calendar;
import java.util.Date;

public class MenuSubItemEedition extends MenuSubItem
{
    //-------------
    // Interface
    //-------------

    public interface DateClick
    {
        /**
         * Receives the selected day as the string produced by ActiveCalendar.format.
         */
        void onActiveDateClick(String date);
    }

    //-------------
    // Constructor // Create
    //-------------

    protected MenuSubItemEedition(final String hintText, String trackingName)
    {
        super(hintText, trackingName);
    }

    public static MenuSubItemEedition create(final Subscription subscription, String trackingName)
    {
        // The publication name becomes the hint text; a null subscription throws
        // NullPointerException here.
        MenuSubItemEedition menuSubItemEdition = new MenuSubItemEedition(subscription.getPublication(), trackingName);
        menuSubItemEdition._subscription = subscription;
        return menuSubItemEdition;
    }

    //-------
    // Data
    //-------

    public void setOnActiveDateClick(DateClick onActiveDateClick)
    {
        _onActiveDateClick = onActiveDateClick;
    }

    //--------
    // View
    //--------

    @Override
    public ViewHolder getView(final Activity activityContext)
    {
        final ViewHolder holder = new ViewHolder();

        // The outer layout holds the relative wrapper and then the divider; the wrapper holds the
        // text wrapper and the right-aligned icon container.
        holder._view = createLinearLayout(activityContext);
        holder._textViewWrapper = createTextViewWrapper(activityContext);
        // The 52 passed here equals the 52-dip width of the icon container built by
        // createImageView.
        holder._textView = createTextView(activityContext, 0, Device.getDIPInt(52),0, 0);
        holder._dividerView = createDividerView(activityContext);
        holder._imageView = createImageView(activityContext);
        holder._wrapperView = createWrapperView(activityContext);

        holder._textViewWrapper.addView(holder._textView);
        holder._wrapperView.addView(holder._textViewWrapper);
        holder._wrapperView.addView(holder._imageView);
        holder._view.addView(holder._wrapperView);
        holder._view.addView(holder._dividerView);

        holder._imageView.setOnClickListener(new View.OnClickListener(){ public void onClick(View view) {
            // Without a subscription a tap does nothing, since there is nothing to download run
            // dates from.
            if (_subscription != null)
            {
                (new AsyncTask<Void, Void, Rundates>(){
                    @Override
                    protected Rundates doInBackground(Void... params) {
                        return _subscription.downloadRundates();
                    }

                    @Override
                    protected void onPostExecute(Rundates rundates) {
                        ((MyNewsActivity) activityContext).closeMainMenu();
                        final ActiveCalendar activeCalendar = new ActiveCalendar();

                        Bundle bundle = new Bundle();
                        Calendar calendar = Calendar.getInstance();
                        // Calendar.MONTH is zero-based, so in March it returns 2 and the bundle
                        // gets 3.
                        bundle.putInt("month", calendar.get(Calendar.MONTH) + 1);
                        bundle.putInt("year", calendar.get(Calendar.YEAR));
                        activeCalendar.setArguments(bundle);

                        activeCalendar.setActiveDates(rundates);
                        activeCalendar.setCaldroidListener(new CaldroidListener() {
                            @Override
                            public void onSelectDate(final Date date, final View view) {
                                // The field is read when a date is picked, not when the calendar
                                // is built, so a listener set later still receives the selection.
                                if (_onActiveDateClick != null) {
                                    _onActiveDateClick.onActiveDateClick(activeCalendar.format(date));
                                }
                            }
                        });
                        ((MyNewsActivity) activityContext).showCalendar(activeCalendar);
                    }
                }).execute();
            }
        }});

        updateView(activityContext, holder);
        return holder;
    }

    //---------
    // Helpers
    //---------

    protected ViewGroup createWrapperView(final Activity activityContext)
    {
        RelativeLayout layout = new RelativeLayout(activityContext);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return layout;
    }

    /**
     * Returns a 52-dip-wide container, as tall as a main menu button and aligned to the wrapper's
     * right edge, with a 32-dip calendar icon centered in it; getView attaches the tap listener to
     * this container, not to the icon.
     */
    private View createImageView(final Activity activityContext)
    {
        RelativeLayout relative = new RelativeLayout(activityContext);
        ImageView imageView = new ImageView(activityContext);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Device.getDIPInt(52), (int) activityContext.getResources().getDimension(R.dimen.main_menu_button_height));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relative.setLayoutParams(params);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(Device.getDIPInt(32), Device.getDIPInt(32));
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(params2);
        imageView.setImageResource(R.drawable.calendar);

        relative.addView(imageView);
        return relative;
    }

    //-------------
    // Inner Class
    //-------------

    private class ViewHolder extends MenuSubItem.ViewHolder
    {
        protected View _imageView = null;
        protected ViewGroup _wrapperView = null;
    }

    //------------
    // Attributes
    //------------

    protected DateClick _onActiveDateClick = null;
    /**
     * Set only by create; it stays null for rows built through the constructor alone, which
     * disables the calendar tap.
     */
    protected Subscription _subscription = null;
}
