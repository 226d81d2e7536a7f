/*
 * Models one menu section: header text, a visibility flag and sub-items keyed by string, and
 * builds Android views for it. getView makes a vertical layout with a header TextView followed by
 * each sub-item's view in insertion order. It returns a ViewHolder that maps keys to sub-item
 * holders. updateView later pushes the current text, visibility and sub-item states into that
 * holder. Setters only change the model, so an existing view reflects them only after updateView.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavazo.mynews360.R;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class MenuCategory
{
	private static final String	TAG = ":MenuCat:";

	/**
	 * Insertion order fixes on-screen order; putting an existing key replaces the item but keeps
	 * its original position.
	 */
	private LinkedHashMap<String, MenuSubItem> _subItems = new LinkedHashMap<String, MenuSubItem>();
	private String _displayText = "";
	private boolean	_visible = true;
	protected View.OnClickListener _onClick = null;
	protected View.OnClickListener _childOnClick = null;

	private MenuCategory() {}

	public static MenuCategory createCategory(String displayText) {
		MenuCategory o = new MenuCategory();
		o._displayText = displayText;
		return o;
	}

	public String getDisplayText() {
		return _displayText;
	}

	/**
	 * Returns the live map, so changes made through it alter this category directly.
	 */
	public HashMap<String, MenuSubItem> getSubItems() {
		return _subItems;
	}

	public MenuCategory addSubItem(String key, MenuSubItem subItem) {
		_subItems.put(key, subItem);
		return this;
	}

	public MenuCategory createSubItem(String key, String displayText, final String trackingName, MenuSubItem.OnClickListener onClickListener) {
		_subItems.put(key, MenuSubItem.create(displayText, trackingName).setOnClickListener(onClickListener));
		return this;
	}

	public MenuSubItem getSubItem(String key) {
		return _subItems.get(key);
	}

	public MenuCategory setOnClickListener(View.OnClickListener onClickListener) {
		_onClick = onClickListener;
		return this;
	}

	public MenuCategory changeDisplayText(String displayText) {
		_displayText = displayText;
		return this;
	}

	public MenuCategory hide() {
		_visible = false;
		return this;
	}

	public MenuCategory show() {
		_visible = true;
		return this;
	}

	/**
	 * Reads the view's visibility, not _visible, so it reflects the state last applied by getView
	 * or updateView.
	 */
	public boolean isVisible(ViewHolder to) {
		return to._layoutView.getVisibility() == View.VISIBLE;
	}

	public MenuCategory visible(boolean visible) {
		if (visible == true)
			show();
		else
			hide();
		return this;
	}

	public class ViewHolder
	{
		public ViewGroup 		_layoutView		= null;
		private TextView 		_textView		= null;
		private LinkedHashMap<String, MenuSubItem.ViewHolder> _itemHolders = new LinkedHashMap<String, MenuSubItem.ViewHolder>();
	}


	/**
	 * Only keys present in both the holder and the model are refreshed. A sub-item added after
	 * getView has no view here and is skipped.
	 */
	public void updateView(Activity activity, ViewHolder to) {
		to._layoutView.setVisibility(_visible == true ? View.VISIBLE : View.GONE);
		to._textView.setText(_displayText);
		// subitems
		for (String key : to._itemHolders.keySet()) {
			if (_subItems.containsKey(key) == false)
				continue;
			_subItems.get(key).updateView(activity, to._itemHolders.get(key));
		}
	}

	public ViewHolder getView(final Activity activity) {
		// category
		ViewHolder  to = new ViewHolder();
		to._layoutView = createLinearLayout(activity);
		to._textView   = createTextView(activity);
		to._layoutView.addView(to._textView);
		// subitems
		MenuSubItem lastSubItem = null;
		for (String key : _subItems.keySet()) {
			to._itemHolders.put(key, _subItems.get(key).getView(activity));
			to._layoutView.addView(to._itemHolders.get(key)._view);
			lastSubItem = _subItems.get(key);
		}
		// the last subitem gets no divider
		if (lastSubItem != null)
			lastSubItem.hideDivider();
		return to;
	}


	protected LinearLayout createLinearLayout(final Activity activity) {
		final LinearLayout layoutMain = new LinearLayout(activity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutMain.setLayoutParams(layoutParams);
		layoutMain.setOrientation(LinearLayout.VERTICAL);
		// A category hidden before its view is built starts as GONE.
		if (_visible == false)
			layoutMain.setVisibility(View.GONE);
		// A child listener, when set, takes precedence over _onClick. Any exception from the call,
		// including one from an unset listener, is logged rather than thrown to the view.
		layoutMain.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				try {
					if (_childOnClick == null)
						_onClick.onClick(v);
					else
						_childOnClick.onClick(v);
				}
				catch (Exception e) {
					Utils.log_e(TAG, "OnClick error: " + MenuCategory.this._displayText + " | e: " + e.getMessage(), false);
				}
			}
		});

		return layoutMain;
	}

	protected TextView createTextView(final Activity activity) {
		final TextView tvMain = new TextView(activity);
		// getDimension returns pixels as a float; the cast truncates it, so 48.7 becomes a height
		// of 48.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)activity.getResources().getDimension(R.dimen.main_menu_header_height));
		tvMain.setLayoutParams(layoutParams);
		tvMain.setPadding((int)activity.getResources().getDimension(R.dimen.main_menu_header_padding_left),
						  (int)activity.getResources().getDimension(R.dimen.main_menu_header_padding_top),
						  (int)activity.getResources().getDimension(R.dimen.main_menu_header_padding_right),
		                  (int)activity.getResources().getDimension(R.dimen.main_menu_header_padding_bottom));
		tvMain.setBackgroundColor(ContextCompat.getColor(activity, R.color.main_menu_header_background_color));
		tvMain.setGravity(Gravity.CENTER_VERTICAL);
		tvMain.setText(getDisplayText());
		// COMPLEX_UNIT_PX is used because getDimension already converted the size to pixels;
		// scaling it again would enlarge the text.
		tvMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.main_menu_header_text_size));
		tvMain.setTypeface(Typeface.DEFAULT);
		tvMain.setTextColor(ContextCompat.getColor(activity, R.color.main_menu_header_text_color));
		return tvMain;
	}


}
