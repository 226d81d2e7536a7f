/*
 * Builds the player-name rows of the roster stats table: each row shows the bold last name and,
 * below it in the same container, the first name, both cut to one line with an ellipsis at
 * RosterUseWidth. The TextViews come from Stats3Adapter's factories, so margins and font size
 * match the stat rows. As in Stats3Adapter, a view is inflated only when none is recycled, a
 * ViewHolder keeps the two TextViews and the current position, rows alternate white and a stats
 * colour, and a click opens PlayerActivity with the player, team and image ids.
 */
package com.quavazo.mynews360.stats2;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavazo.mynews360.PlayerActivity;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.RosterStatMin;

import java.util.ArrayList;

public class Stats3PlayerAdapter extends ArrayAdapter<String>
{
	private Context _context;
	private ArrayList<RosterStatMin> _roster;
	private CatSize _catSize;
	
	public Stats3PlayerAdapter(Context context, ArrayList<RosterStatMin> roster, CatSize catSize)
	{
		// The -1 item resource is never used because getView inflates stats3_player_adapter
		// itself, and getCount reads the roster.
		super(context, -1);
		_context = context;
		_roster = roster;
		_catSize = catSize;	
	}
	

	@Override
	public int getCount()
	{
		return _roster.size();
	}
	/**
	 * Columns always has two entries: index 0 is the last name and index 1 the first name.
	 */
	private class ViewHolder
	{
		public ArrayList<TextView> Columns;
		public int Position;
		
		{
			Columns = new ArrayList<TextView>();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		RosterStatMin player = _roster.get(position);
		
		if (convertView == null)
		{
			ViewHolder holder = new ViewHolder();
			
			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.stats3_player_adapter, parent, false);

			ViewGroup right = (ViewGroup)convertView.findViewById(R.id.right);
			
			// The fixed RosterUseWidth crops the name, so it is limited to one line and ends in an
			// ellipsis instead of wrapping.
			TextView textView = Stats3Adapter.createBoldColumnTextView(_context, 
					player.getLastNameForStats(),
					_catSize.RosterUseWidth,
					Gravity.NO_GRAVITY);
			textView.setMaxLines(1);
			textView.setSingleLine();
			textView.setEllipsize(TextUtils.TruncateAt.END);
			
			TextView textView2 = Stats3Adapter.createColumnTextView(_context, 
					player.getFirstNameForStats(),
					_catSize.RosterUseWidth,
					Gravity.NO_GRAVITY);			
			textView2.setMaxLines(1);
			textView2.setSingleLine();
			textView2.setEllipsize(TextUtils.TruncateAt.END);			
			// The first name is removed from layout (GONE) when Utils.isNEW returns true for its
			// text, leaving only the last name in the row.
			textView2.setVisibility(Utils.isNEW(textView2.getText()) ? View.GONE : View.VISIBLE);
			
			holder.Columns.add(textView);
			holder.Columns.add(textView2);
			
			right.addView(textView);
			right.addView(textView2);

			holder.Position = position;
			
			convertView.setTag(holder);
			// Reads the holder's Position at click time, so a recycled row opens the player it
			// shows now, not the one it was created for.
			convertView.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View view)
				{
					if (view == null || view.getTag() == null || !(view.getTag() instanceof ViewHolder))
					{
						return;
					}
					
					ViewHolder holder = (ViewHolder)view.getTag();
					Bundle b = new Bundle();
					RosterStatMin player = _roster.get(holder.Position);
					// No player screen is opened for entries without a TeamName.
					if (player.TeamName == null) return;
					b.putLong("playerId", player.Id);
					b.putLong("teamId", player.TeamId);
					b.putLong("imageId", player.ImageId);		
					ActivityLauncher.launchWithBackstack(_context, PlayerActivity.class, b);
				}
			});
		}
		else 
		{			
			ViewHolder holder = (ViewHolder)convertView.getTag();
			
			holder.Columns.get(0).setText(player.getLastNameForStats());
			holder.Columns.get(1).setText(player.getFirstNameForStats());
			// Visibility is recomputed on every bind because the recycled view may still be hidden
			// from a previous player.
			holder.Columns.get(1).setVisibility(Utils.isNEW(holder.Columns.get(1).getText()) ? View.GONE : View.VISIBLE);
			holder.Position = position;
		}

		// Even positions are white, odd ones use stats_alter_color, matching the stripes of the
		// stat rows.
		if (position == 0 || position % 2 == 0)
		{
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		else
		{
			convertView.setBackgroundColor(Color.parseColor(_context.getResources().getString(R.color.stats_alter_color)));
		}
				
		return convertView;
	}
	
	
	/**
	 * Empties the caller's roster list and the base items, and drops the context so no further
	 * rows can be built.
	 */
	public void dispose()
	{
		_context = null;
		_roster.clear();
		this.clear();
	}
	
}
