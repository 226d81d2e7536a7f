/*
 * Shows per-category player stats as tabs, like the earlier stats screen but with one fragment
 * type for every category. The sport comes from the app-wide filter or, when that is the default,
 * from sport id and gender extras in the launch intent. _currentSport records what was last
 * fetched. onResume starts a new FetchStatsTask only when the chosen sport, gender or type differs
 * from it. onPause cancels an unfinished fetch and clears _currentSport, so the next resume
 * fetches again. The task shows loading, fetches off the main thread, then builds the tabs or
 * shows the no-stats message.
 */
package com.quavazo.mynews360;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.mtsapi.RosterStatMin;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;
import com.quavazo.mynews360.mtsapi.Stats;
import com.quavazo.mynews360.mtsapi.StatsMin;
import com.quavazo.mynews360.mtslogic.FilterGender;
import com.quavazo.mynews360.mtslogic.iFilterBySport;
import com.quavazo.mynews360.stats2.CatFrag3;
import com.quavazo.mynews360.stats2.CatSize;
import com.quavazo.mynews360.stats2.FragAdapter;
import com.quavazo.mynews360.stats2.Stats3Adapter;

import java.util.ArrayList;

public class Stats3Activity extends MyNewsActivity implements iFilterBySport
{
	private PagerSlidingTabStrip _tabStrip;
	private ViewPager _tabStripPager;
	private FragAdapter _tabStripAdapter;

	private View _loadingView;
	private View _noStatsView;
	/**
	 * The sport whose stats were last requested; null means the next onResume must fetch.
	 */
	private Sport _currentSport;
	/**
	 * Sport taken from intent extras in onCreate; when set it takes priority over the global
	 * filter on every resume.
	 */
	private Sport _pickedSport;

	private FetchStatsTask _statsFetch;

	@Override
	public void onPause()
	{
		// A finished task keeps _currentSport, so returning to the screen shows the loaded tabs
		// without refetching. An interrupted one clears it to force a reload.
		if ((_statsFetch != null) && (_statsFetch.getStatus() != AsyncTask.Status.FINISHED))
		{
			_statsFetch.cancel(true);
			_currentSport = null;
		}

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Example: launched with SPORTID 5 while the filter is default, _pickedSport is used. A
		// later change to the global filter then has no effect on this screen.
		Sport sport = _pickedSport != null ? _pickedSport : MyNewsApp.getSportFilter();
		// All three of sport id, gender and type must match to skip the fetch; a change in any one
		// of them reloads.
		if ((_currentSport != null) && (_currentSport.getSportId() == sport.getSportId()) && (_currentSport.getGender().getIntValue() == sport.getGender().getIntValue()) && (_currentSport.getType() == sport.getType()))
			return;

		// Recorded before the fetch runs, so a second resume while it is still running does not
		// start another.
		_currentSport = sport;
		_statsFetch = new FetchStatsTask(sport.getSportId(), sport.getGender().getIntValue(), sport.getType());
		_statsFetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stats2_activity);

		_tabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabStrip);
		_tabStripPager = (ViewPager)findViewById(R.id.tabStripPager);

		_loadingView = findViewById(R.id.loadingIndicator);
		_noStatsView = findViewById(R.id.noStatsMessage);

		// -1 marks a missing extra; both id and gender must be present to pick a sport.
		long sportId = getIntent().getLongExtra("SPORTID", -1); 
		int sportGender = getIntent().getIntExtra("SPORTGENDER", -1);
		
		// Intent extras are used only when the global filter is the default. Otherwise the filter
		// wins and _pickedSport stays null.
		if (MyNewsApp.getSportFilter().isDefault() && (sportId != -1) && (sportGender != -1))
			_pickedSport = Sport.getSportById(sportId, FilterGender.from(sportGender));
	}

	/**
	 * Replaces any earlier adapter, so a refetch shows only the new categories.
	 */
	private void setupTabStrip(StatsMin stats)
	{
		//we need to bring in a fragment for each stat cat
		_tabStripAdapter = new FragAdapter(getSupportFragmentManager());

		_tabStrip.setVisibility(View.VISIBLE);

		for (StatCategoryMin statCat : stats.StatCats)
		{
			ArrayList<RosterStatMin> rosterStats = RosterStatMin.filterRoster(stats.RosterStats, statCat);
			// This sizing also takes a bold column sample and a true flag, and its result goes to
			// CatFrag3 whether or not the columns fit the screen.
			CatSize catSize = CatSize.calculateStatWidths(rosterStats, statCat, "Players", Stats3Adapter.createHeaderTextView(this), Stats3Adapter.createBoldColumnTextView(this), Stats3Adapter.createColumnTextView(this), true); //todo, fix hard-coded header

			_tabStripAdapter.addItem(CatFrag3.newInstance(rosterStats, statCat, catSize, false), statCat.getName());
		}

		// Keeps up to two pages on each side of the current tab alive.
		_tabStripPager.setOffscreenPageLimit(2); //hmm, might want to bump this down
		_tabStripPager.setAdapter(_tabStripAdapter);
		_tabStrip.setTextSize(Device.getPxFromSp(12), Device.getPxFromSp(12));
		_tabStrip.setViewPager(_tabStripPager);
		_tabStrip.makeFolderLike();
	}

	@Override 
	public GTracker getTrackingName()
	{
		return GTracker.for360(Tracking.Name360.STATS);
	}

	/**
	 * Holds the filter values captured when the fetch began.
	 */
	private class FetchStatsTask extends AsyncTask<Void, Void, StatsMin>
	{
		long _sportId = 0;
		int _gender = 0;
		int _type = 0;

		public FetchStatsTask(long sportId, int genderFilter, int type)
		{
			_sportId = sportId;
			_gender = genderFilter;
			_type = type;
		}

		@Override
		protected void onPreExecute()
		{
			if (_tabStripPager != null)
				_tabStripPager.setVisibility(View.GONE);

			if (_noStatsView != null)
				_noStatsView.setVisibility(View.GONE);

			if (_loadingView != null)
				_loadingView.setVisibility(View.VISIBLE);

			isCancelled();
		}

		@Override
		protected StatsMin doInBackground(Void... params)
		{
			// Skips the network call if cancel came before the background step started.
			if (isCancelled())
				return null;

			return Stats.getSportStatsMin(_sportId, _gender, _type);
		}

		@Override
		protected void onPostExecute(StatsMin result)
		{
			if (isCancelled())
				return;

			if (_loadingView != null)
				_loadingView.setVisibility(View.GONE);

			// Null, missing or empty roster data shows the no-stats message instead of tabs.
			if ((result != null) && (result.RosterStats != null) && (result.RosterStats.size() > 0))
			{
				setupTabStrip(result);

				if (_tabStripPager != null)
					_tabStripPager.setVisibility(View.VISIBLE);
			}
			else
			{
				if (_noStatsView != null)
					_noStatsView.setVisibility(View.VISIBLE);
			}
		}
	}
}
