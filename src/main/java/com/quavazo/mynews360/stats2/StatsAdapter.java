/*
 * Builds whole roster stats rows in one view: the player name goes in a left container and one
 * right-aligned value per category stat in a right container. Views are inflated only when none is
 * recycled; the ViewHolder keeps the name column first and then the stat columns in category
 * order, and recycled rows just get new texts. Widths come from CatSize, and rows alternate white
 * and main_menu_background_selected by position. The static header and column factories mirror
 * those in Stats3Adapter, except that column text keeps its default colour here. Rows have no
 * click handler.
 */
package com.quavazo.mynews360.stats2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.mtsapi.RosterStatMin;
import com.quavazo.mynews360.mtsapi.Stat;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;

import java.util.ArrayList;

public class StatsAdapter extends ArrayAdapter<String>
{
	private Context _context;
	private ArrayList<RosterStatMin> _roster;
	private StatCategoryMin _cat;
	private CatSize _catSize;
	
	public StatsAdapter(Context context, ArrayList<RosterStatMin> roster, 
			StatCategoryMin statCategory, CatSize catSize)
	{
		// The -1 resource is unused because getView builds each row and getCount reads the roster.
		super(context, -1);
		_context = context;
		_roster = roster;
		_cat = statCategory;
		_catSize = catSize;	
	}
	
	public static TextView createHeaderTextView(Context context)
	{
		return createHeaderTextView(context, null, 0, Gravity.NO_GRAVITY, 0, null);
	}
	
	public static TextView createHeaderTextView(Context context, String text, 
						int persistedWidth, int layout_gravity, long statId, View.OnClickListener sortClicker)
	{
		// Created without a width so the header text can be measured first; a positive
		// persistedWidth is applied only afterwards.
		TextView textView = createColumnTextView(context, text, 0, layout_gravity);
		
		textView.setTypeface(null, Typeface.BOLD);
		textView.setTextColor(Color.parseColor(context.getResources().getString(R.color.main_menu_button_color)));
		textView.setOnClickListener(sortClicker);
		float textViewWidth = CatSize.calculateTextViewWidth(text, textView);
		
		if (persistedWidth > 0)
		{
			textView.setWidth(persistedWidth);
		}
		
		// Tags the header with "statId_width", e.g. "7_52.0" for stat 7 measuring 52.
		textView.setTag(String.valueOf(statId) + "_" + String.valueOf(textViewWidth));
		
		return textView;
	}

	public static TextView createColumnTextView(Context context)
	{
		return createColumnTextView(context, null, 0, Gravity.NO_GRAVITY);
	}
	
	public static TextView createColumnTextView(Context context, String text, 
					int persistedWidth, int layout_gravity)
	{
		LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
		// Margins come from CatSize.MARGIN on both sides and none above or below.
		params.setMargins(CatSize.MARGIN, 0, CatSize.MARGIN, 0);
		
		TextView textView = new TextView(context);					
		textView.setLayoutParams(params);
		// No text colour is set here, so column text keeps the TextView default.
		textView.setTextSize(PortalSettings.getStoryReaderFontSizeSP());
		
		textView.setText(text);
		textView.setGravity(layout_gravity);
		
		//The moment we set width, all text outside of that will be cropped, 
		//so width is only set when one is given
		if (persistedWidth > 0)
		{
			textView.setWidth(persistedWidth);
		}
		
		return textView;
	}

	@Override
	public int getCount()
	{
		return _roster.size();
	}
	/**
	 * Columns keeps the name view at index 0 and the stat views after it, in the order of the
	 * category's stats.
	 */
	private class ViewHolder
	{
		public ArrayList<TextView> Columns;
		{
			Columns = new ArrayList<TextView>();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A copy of the category's stats gives both branches the same column order.
		ArrayList<Stat> cols = new ArrayList<Stat>(_cat.getStats());

		RosterStatMin player = _roster.get(position);
		
		if (convertView == null)
		{
			ViewHolder holder = new ViewHolder();
			
			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.stats2_adapter, parent, false);

			ViewGroup left = (ViewGroup)convertView.findViewById(R.id.left);
			ViewGroup right = (ViewGroup)convertView.findViewById(R.id.right);
			
			// The name column takes CatSize.RosterUseWidth so names line up across rows.
			TextView textView = createColumnTextView(_context, 
					player.Name,
					_catSize.RosterUseWidth,
					Gravity.NO_GRAVITY);
			holder.Columns.add(textView);
			left.addView(textView);
			
			for (int i = 0; i < cols.size(); i++)
			{
				// Each stat value is right-aligned at the width stored in StatSizes for its stat
				// id.
				TextView textView1 = createColumnTextView(_context, 
						player.getStatString(cols.get(i).Id),
						_catSize.StatSizes.get(cols.get(i).Id).UseWidth,
						Gravity.RIGHT);
				holder.Columns.add(textView1);
				right.addView(textView1);
			}
			convertView.setTag(holder);
		}
		else 
		{			
			ViewHolder holder = (ViewHolder)convertView.getTag();
			
			// Index walks the holder in creation order: with 3 stats the name is at 0 and the
			// stats at 1, 2 and 3.
			int index = 0;
			holder.Columns.get(index).setText(player.Name);
			index++;
			for (int i = 0; i < cols.size(); i++)
			{
				holder.Columns.get(index).setText(player.getStatString(cols.get(i).Id));
				index++;
			}
		}

		// Position 0 and other even positions are white; odd positions use
		// main_menu_background_selected.
		if (position == 0 || position % 2 == 0)
		{
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		else
		{
			convertView.setBackgroundColor(Color.parseColor(_context.getResources().getString(R.color.main_menu_background_selected)));
		}
				
		return convertView;
	}
	
	
	/**
	 * Clears the roster list that was passed in, which belongs to the caller, plus the base items,
	 * and nulls the context and category, so getView cannot run afterwards.
	 */
	public void dispose()
	{
		_context = null;
		_roster.clear();
		_cat = null;
		this.clear();
	}
	
}
