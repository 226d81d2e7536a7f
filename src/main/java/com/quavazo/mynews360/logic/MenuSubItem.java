/*
 * Models one clickable menu entry with text, visibility, enabled, divider and selection state. It
 * builds a view for that entry: a vertical layout holding a wrapper around a single-line TextView,
 * with a divider below. The static _selectedItem holds the selected entry across all instances, so
 * selecting one entry deselects the previous one. Tapping the view runs handleClick, which selects
 * the entry and then calls either _childOnClick or _onClick. Setters return this for chaining and
 * change only the model; updateView applies them to a holder.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavazo.mynews360.R;

public class MenuSubItem
{
	private static final String	TAG = "MenuSubItem";

	protected static MenuSubItem _selectedItem; 	// shared across all categories

	protected String _displayText = "";
	protected boolean _visible = true;
	protected OnClickListener _onClick = null;
	protected String _trackingName = null;
	protected boolean _selectable = true;
	protected boolean _selected = false;
	protected boolean _enabled = true;
	protected boolean _dividerHidden = false;
	protected View.OnClickListener _childOnClick = null;

	
	protected MenuSubItem(String displayText, String trackingName) {
		_displayText  = displayText;
		_trackingName = trackingName;
	}

	public static MenuSubItem create(String displayText, String trackingName) {
		return new MenuSubItem(displayText, trackingName);
	}

	public String getDisplayText() {
		return _displayText;
	}
	
	/**
	 * Visibility, text, clickability and divider are set on the calling thread. The text colour is
	 * posted through runOnUiThread, which runs at once when already on the UI thread.
	 */
	public void updateView(final Activity activity, final ViewHolder to) {
		to._view.setVisibility(_visible == true ? View.VISIBLE : View.GONE);
		to._textView.setText(_displayText);
		// A non-clickable view ignores taps. click() still reaches handleClick, however, because
		// it never checks _enabled.
		to._view.setClickable(_enabled);
		to._dividerView.setVisibility(_dividerHidden == true ? View.GONE : View.VISIBLE);
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				int colorId = _enabled == true ? R.color.main_menu_text_color : R.color.main_menu_text_color_disabled;
				to._textView.setTextColor(ContextCompat.getColor(activity, colorId));
			}
		});
	}
	
	public MenuSubItem setOnClickListener(OnClickListener onClickListener) {
		_onClick = onClickListener;
		return this;
	}

	/**
	 * Simulates a tap with a null view, so the listener must not rely on its view argument.
	 */
	public MenuSubItem click(final Activity activityContext) {
		handleClick(null, activityContext);
		return this;
	}

	public MenuSubItem changeDisplayText(String displayText) {
		_displayText = displayText;
		return this;
	}
	
	public MenuSubItem selectable(boolean selectable) {
		_selectable = selectable;
		return this;
	}
	
	public MenuSubItem hideDivider() {
		_dividerHidden = true;
		return this;		
	}
	
	public MenuSubItem showDivider() {
		_dividerHidden = false;
		return this;		
	}
	public MenuSubItem hide() {
		_visible = false;
		return this;
	}
	
	public MenuSubItem show() {
		_visible = true;
		return this;
	}
	
	public MenuSubItem visible(boolean visible) {
		if (visible == true)
			show();
		else
			hide();
		return this;
	}
	
	public MenuSubItem enable() {
		_enabled = true;
		return this;
	}
	
	public MenuSubItem disable() {
		_enabled = false;
		return this;
	}
	
	public boolean isEnabled() {
		return _enabled;
	}
	
	/**
	 * Non-selectable items ignore selection and leave the current selection alone.
	 */
	public MenuSubItem select(final Activity activityContext) {
		if (_selectable == false)
			return this;
		// For example, with A selected, B.select calls A.deselect, which clears A and the shared
		// pointer, and then B becomes _selectedItem. Selecting A again while selected deselects
		// nothing.
		if (_selectedItem != null && _selected != true)
			_selectedItem.deselect(activityContext);
		_selected     = true;
		_selectedItem = this;
		return this;
	}
	
	public MenuSubItem deselect(final Activity activityContext) {
		if (_selectable == false)
			return this;
		// Clears the shared pointer only when this item is marked selected, since a selected item
		// is the one _selectedItem holds.
		if (_selected == true)
			_selectedItem = null;
		_selected = false;
		return this;
	}
	
	public class ViewHolder
	{
		public LinearLayout _view               = null;
		protected ViewGroup _textViewWrapper	= null;
		protected TextView  _textView	        = null;
		protected View      _dividerView        = null;
	}

	public interface OnClickListener
	{
		void onClick(View v, Activity activityContext);
	}

	/**
	 * The text view sits inside the wrapper, and the divider comes after the wrapper. The final
	 * updateView makes a new view match the current model state.
	 */
	public ViewHolder getView(final Activity activityContext) {
		ViewHolder  to = new ViewHolder();
		to._view	        = createLinearLayout(activityContext);
		to._textViewWrapper	= createTextViewWrapper(activityContext);
		to._textView	    = createTextView(activityContext);
		to._dividerView		= createDividerView(activityContext);
		to._textViewWrapper.addView(to._textView);
		to._view.addView(to._textViewWrapper);
		to._view.addView(to._dividerView);
		updateView(activityContext, to);
		return to;
	}

	/**
	 * Selection happens before the listener, so the listener already sees this item as selected.
	 * Exceptions, including one from an unset _onClick, are logged and swallowed.
	 */
	protected void handleClick(final View v, final Activity activityContext) {
		try {
			select(activityContext);
			if (_childOnClick == null)
				_onClick.onClick(v, activityContext);
			else
				_childOnClick.onClick(v);
		}
		catch (Exception e) {
			Utils.log_e(TAG, "On click event for main menu item: " + _displayText + " | e: " + e.getMessage(), false);
		}
	}

	protected LinearLayout createLinearLayout(final Activity activityContext) {
		LinearLayout linLayoutMain = new LinearLayout(activityContext);
		// The width is fixed by a dimension resource rather than matching the parent.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)activityContext.getResources().getDimension(R.dimen.main_menu_width), LinearLayout.LayoutParams.WRAP_CONTENT);
		linLayoutMain.setLayoutParams(layoutParams);
		linLayoutMain.setOrientation(LinearLayout.VERTICAL);

		linLayoutMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClick(v, activityContext);
			}
		});

		return linLayoutMain;
	}

	/**
	 * These protected factories let a subclass replace the wrapper, text view or divider.
	 */
	protected ViewGroup createTextViewWrapper(Context context) {
		return new LinearLayout(context);
	}

	protected TextView createTextView(Context context) {
		return createTextView(context, 0, 0, 0, 0);
	}

	/**
	 * Margins arrive as top, right, bottom, left but setMargins takes left, top, right, bottom.
	 * For example, (4, 0, 8, 2) gives left 2, top 4, right 0, bottom 8.
	 */
	protected TextView createTextView(Context context, int top, int right, int bottom, int left) {
		TextView tvMain = new TextView(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)context.getResources().getDimension(R.dimen.main_menu_button_height));
		layoutParams.setMargins(left, top, right, bottom);
		tvMain.setPadding((int)context.getResources().getDimension(R.dimen.main_menu_button_padding_left),
						  (int)context.getResources().getDimension(R.dimen.main_menu_button_padding_top),
		                  (int)context.getResources().getDimension(R.dimen.main_menu_button_padding_right),
		                  (int)context.getResources().getDimension(R.dimen.main_menu_button_padding_bottom));
		tvMain.setGravity(Gravity.CENTER_VERTICAL);
		tvMain.setLayoutParams(layoutParams);
		// Long text stays on one line and is cut with an ellipsis at the end.
		tvMain.setMaxLines(1);
		tvMain.setEllipsize(TextUtils.TruncateAt.END);
		tvMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.main_menu_button_text_size));
		return tvMain;
	}


	protected View createDividerView(Context context) {
		View linDivider = new View(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)context.getResources().getDimension(R.dimen.main_menu_divider_height));
		linDivider.setLayoutParams(layoutParams);
		// The attached params are then cast to MarginLayoutParams, which LinearLayout.LayoutParams
		// extends, to set all four margins from dimensions.
		linDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.main_menu_divider_color));
		((ViewGroup.MarginLayoutParams) linDivider.getLayoutParams()).setMargins((int)context.getResources().getDimension(R.dimen.main_menu_divider_margin_left),
																				 (int)context.getResources().getDimension(R.dimen.main_menu_divider_margin_top),
																				 (int)context.getResources().getDimension(R.dimen.main_menu_divider_margin_right),
																				 (int)context.getResources().getDimension(R.dimen.main_menu_divider_margin_bottom));
		return linDivider;
	}

}
