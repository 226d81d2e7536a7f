/*
 * Builds a menu row with a text label and a tappable 32-dip icon to its right. Each getView call
 * records its holder, so setImage can swap the icon in every row already built. Rows built later
 * read the stored resource id when their icon is created. A tap on the icon first runs the
 * registered ImageClick and then the inherited click handling.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavazo.mynews360.R;

import java.util.ArrayList;

public class MenuSubItemWithImage extends MenuSubItem
{
    //-------------
    // Interface
    //-------------

    public interface ImageClick
    {
        /**
         * Takes no arguments, so a listener shared by several items cannot tell from the call
         * which row was tapped.
         */
        void onImageClick();
    }

    //-------------
    // Constructor // Create
    //-------------

    protected MenuSubItemWithImage(final String hintText, String trackingName, final Activity activityContext){
        super(hintText, trackingName);
    }

    static public MenuSubItemWithImage create(final String hintText, String trackingName, final Activity activityContext){
        return new MenuSubItemWithImage(hintText, trackingName, activityContext);
    }

    //-------
    // Data
    //-------

    public void setImage(int layoutId)
    {
        // The value is passed to setImageResource, so it must name a drawable; storing it first
        // lets rows built later use it too.
        _layoutId = layoutId;
        for(ViewHolder holder : _viewHoldersWithImage)
        {
            // Null checks skip a holder whose icon has not been created yet.
            if (holder != null && holder._image != null)
                holder._image.setImageResource(layoutId);
        }
    }

    public int getImageLayoutId(){
        return _layoutId;
    }

    public void setOnImageClick(ImageClick onImageClick){
        _onImageClick = onImageClick;
    }

    //--------
    // View
    //--------

    @Override
    public ViewHolder getView(final Activity activityContext)
    {
        final ViewHolder holder = new ViewHolder();
        // The holder is registered before its views exist; each call adds one holder, so the list
        // grows with every row built.
        _viewHoldersWithImage.add(holder);

        holder._view = createLinearLayout(activityContext);
        holder._textViewWrapper = createTextViewWrapper(activityContext);
        holder._textView = createTextView(activityContext);
        holder._dividerView = createDividerView(activityContext);
        holder._imageView = createImageViewWrapper(activityContext);
        holder._image = createImageView(activityContext);
        holder._wrapperView = createWrapperView(activityContext);

        holder._textViewWrapper.addView(holder._textView);

        // The horizontal wrapper places the text wrapper first and the icon container after it, so
        // the icon sits on the right.
        holder._wrapperView.addView(holder._textViewWrapper);
        holder._wrapperView.addView(holder._imageView);
        holder._view.addView(holder._wrapperView);

        holder._view.addView(holder._dividerView);

        holder._imageView.addView(holder._image);
        holder._imageView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View track){
                if (_onImageClick != null)
                    _onImageClick.onImageClick();

                // Runs even when no ImageClick is set, so an icon tap always performs the item's
                // own click as well.
                MenuSubItemWithImage.super.click(activityContext);
            }
        });

        return holder;
    }

    //---------
    // Helpers
    //---------

    protected ViewGroup createWrapperView(final Activity activityContext)
    {
        LinearLayout layout = new LinearLayout(activityContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        return layout;
    }

    private ViewGroup createImageViewWrapper(final Activity activityContext)
    {
        RelativeLayout layout = new RelativeLayout(activityContext);

        // The container is 52 dip wide and as tall as a main menu button, giving a tap area larger
        // than the 32-dip icon centered inside it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Device.getDIPInt(52), (int) activityContext.getResources().getDimension(R.dimen.main_menu_button_height));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.setLayoutParams(params);

        return layout;
    }

    private ImageView createImageView(final Activity activityContext)
    {
        ImageView image = new ImageView(activityContext);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Device.getDIPInt(32), Device.getDIPInt(32));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        image.setLayoutParams(params);
        // Uses the id stored by setImage; before any setImage call this is 0.
        image.setImageResource(_layoutId);

        return image;
    }

    //-------------
    // Inner Class
    //-------------

    private class ViewHolder extends MenuSubItem.ViewHolder
    {
        protected ViewGroup _imageView = null;
        protected ViewGroup _wrapperView = null;
        protected ImageView _image = null;
    }

    //------------
    // Attributes
    //------------

    protected ImageClick _onImageClick = null;

    /**
     * Holds the last id given to setImage, read back by getImageLayoutId and by each newly created
     * icon.
     */
    protected int _layoutId = 0;

    protected ArrayList<ViewHolder> _viewHoldersWithImage = new ArrayList<ViewHolder>();
}
