/*
 * Shows one stat category as two lists side by side: a fixed player-name column and a panel of
 * stat columns, with header cells that sort the rows. Arguments arrive as serialized byte arrays
 * and are unpacked into fields by unbundle, which runs again at each entry point. onCreateView
 * builds the headers, the two adapters and two scroll listeners that keep the lists' rows aligned.
 * Both adapters get the same _roster list, so sorting it in place and notifying both adapters
 * reorders both lists together. After the first layout pass the first stat header is clicked from
 * code, so an initial sort and arrow appear.
 */
package com.quavazo.mynews360.stats2;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavazo.mynews360.MyNewsFragment;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.RosterStatMin;
import com.quavazo.mynews360.mtsapi.Stat;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** A frag for the upgraded layout */
public class CatFrag3 extends MyNewsFragment
{
	/**
	 * Label of the roster header cell, replaced by an empty string once disablePlayerHeader has
	 * been called.
	 */
	public static final String PLAYERS_HEADER_STRING = "Players";
	private Stats3Adapter _statsAdapter;
	private Stats3PlayerAdapter _statsPlayerAdapter;
	/**
	 * When _bigCatTracks is true, getTrackingName returns the "NoTracky!" marker instead of the
	 * category's own tracker.
	 */
	private boolean _headerDisabled, _bigCatTracks;

	/**
	 * The _from flags record which list last pushed its position to the other. The _enabled flags
	 * are cleared while the opposite list is being dragged and set again when that list goes idle.
	 */
	private boolean  _fromLeft  = false;
	private boolean  _fromRight = false;
	private boolean _isLeftListEnabled  = true;
	private boolean _isRightListEnabled  = true;

	private StatCategoryMin _statCat;
	private ArrayList<RosterStatMin> _roster;
	private CatSize _catSize;

	private ListView _fixedPanel, _horizontalPanel;
	private ViewGroup _catHeaderLeft, _catHeaderRight;
	private CatFragHeaderView _catHeaderLeftWrapper, _catHeaderRightWrapper;
	private View _horizontalPanelScroller;

	/**
	 * Holds the id of the last sorted column, with -1 meaning the roster column. It starts at 0,
	 * so the first click on a stat with any other id counts as a new column.
	 */
	private long _sortedCol;
	private boolean _sortAsc;

	// Standard constructor
	public CatFrag3(){unbundle(true);}

	/** Pass data into this fragment as bundled args */
	public static CatFrag3 newInstance(
			ArrayList<RosterStatMin> roster,
			StatCategoryMin statCategory,
			CatSize catSize,
			boolean bigCatTracks)
	{
		// The roster, category and sizes are stored as byte arrays from Utils.Serialize, so
		// unbundle can rebuild them with Utils.Deserialize.
		Bundle args = new Bundle();

		args.putByteArray("roster", Utils.Serialize(roster));
		args.putByteArray("statCategory", Utils.Serialize(statCategory));
		args.putByteArray("catSize", Utils.Serialize(catSize));
		args.putBoolean("bigCatTracks", bigCatTracks);

		CatFrag3 sf = new CatFrag3();
		sf.setArguments(args);
		return sf;
	}

	/** By default the Header for the player section is the word "Players"
	 * Call this when we don't want that Header to show anything
	 * */
	public CatFrag3 disablePlayerHeader()
	{
		// Returns this so it can be chained. The header text reads this flag only inside
		// setupHeader, so it must be set before onCreateView.
		_headerDisabled = true;
		return this;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Only fields that are still null are deserialized, so a roster already sorted in place
		// survives resume. _bigCatTracks is read again each time.
		unbundle(true);
	}

	private void unbundle(boolean iAgreeTo_NEVER_useFragmentsAgain)
	{
		// Every call here passes true. Passing false throws.
		if (!iAgreeTo_NEVER_useFragmentsAgain)
			throw new IllegalArgumentException("Fragments Bad!");

		// Any exception is swallowed and leaves the fields null until a later call. For example,
		// the constructor runs before setArguments, when getArguments has no bundle yet.
		try
		{
			Bundle args = getArguments();

			if (_roster == null)
				_roster = (ArrayList<RosterStatMin>) Utils.Deserialize(args.getByteArray("roster"));

			if (_statCat == null)
				_statCat = (StatCategoryMin) Utils.Deserialize(args.getByteArray("statCategory"));

			if (_catSize == null)
				_catSize = (CatSize) Utils.Deserialize(args.getByteArray("catSize"));

			_bigCatTracks = args.getBoolean("bigCatTracks", false);
		}
		catch(Exception ex){}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.stats3_category_frag, container, false);

		_catHeaderLeftWrapper = (CatFragHeaderView) view.findViewById(R.id.categoryHeaderLeftWrapper);
		_catHeaderRightWrapper = (CatFragHeaderView)view.findViewById(R.id.categoryHeaderRightWrapper);
		_catHeaderLeft = (ViewGroup) view.findViewById(R.id.categoryHeaderLeft);
		_catHeaderRight = (ViewGroup) view.findViewById(R.id.categoryHeaderRight);
		_fixedPanel = (ListView) view.findViewById(R.id.fixedPanel);
		_horizontalPanel = (ListView) view.findViewById(R.id.horizontalPanel);
		_horizontalPanelScroller = view.findViewById(R.id.horizontalPanelScroller);
		View leftWrapper = view.findViewById(R.id.leftWrapper);

		// Fills the fields from the arguments before setupHeader and the adapters read _roster,
		// _statCat and _catSize.
		unbundle(true);

		setupHeader();

		_statsAdapter = new Stats3Adapter(getContext(), _roster, _statCat, _catSize);
		_horizontalPanel.setAdapter(_statsAdapter);

		_statsPlayerAdapter = new Stats3PlayerAdapter(getContext(), _roster, _catSize);
		_fixedPanel.setAdapter(_statsPlayerAdapter);

		// Gives the roster column its width plus two margins as a share of screen width. For
		// example, 200 + 2·16 over 1080 ≈ 0.215, and the stat scroller gets ≈ 0.785.
		float roster = (float)(_catSize.RosterUseWidth + (CatSize.MARGIN*2)) / Device.getScreenSize().getWidth();

		((LinearLayout.LayoutParams)leftWrapper.getLayoutParams()).weight = roster;
		((LinearLayout.LayoutParams)_horizontalPanelScroller.getLayoutParams()).weight = 1f - roster;

		_fixedPanel.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// When the user starts dragging this list, the other list's listener is switched
				// off so that the programmatic scroll it receives does not echo back. A fling
				// keeps it off until the state reaches idle.
				if(scrollState == SCROLL_STATE_TOUCH_SCROLL)
				{
					_fromRight = false;
					_isRightListEnabled = false;
				}
				else if(scrollState == SCROLL_STATE_IDLE)
					_isRightListEnabled = true;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Copies the first visible position and its pixel top to the other list, so the
				// rows stay aligned even when partly scrolled.
				if (!_fromRight && view != null && view.getChildAt(0) != null && _isLeftListEnabled)
				{
					_fromLeft = true;
					_horizontalPanel.setSelectionFromTop(firstVisibleItem, view.getChildAt(0).getTop());
				}
			}
		});

		// Mirror of the listener above, driving the fixed list from the stat panel.
		_horizontalPanel.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if(scrollState == SCROLL_STATE_TOUCH_SCROLL)
				{
					_fromLeft = false;
					_isLeftListEnabled = false;
				}
				else if(scrollState == SCROLL_STATE_IDLE)
					_isLeftListEnabled = true;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if (!_fromLeft && view != null && view.getChildAt(0) != null && _isRightListEnabled)
				{
					_fromRight = true;
					_fixedPanel.setSelectionFromTop(firstVisibleItem, view.getChildAt(0).getTop());
				}
			}
		});

		return view;
	}

	private void setupHeader()
	{
		// One listener serves every header cell. headerClick tells the cells apart by the
		// "<statId>_<contentSize>" tag that headerClick parses, using id -1 for the roster cell
		// and stat.Id for each stat.
		View.OnClickListener headerClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {headerClick(v, _roster);}
		};

		TextView rosterHeaderUse =
				StatsAdapter.createHeaderTextView(
						getContext(),
						_headerDisabled ? "" : CatFrag3.PLAYERS_HEADER_STRING,
						_catSize.RosterUseWidth,
						0,
						-1L,
						headerClick);
		_catHeaderLeft.addView(rosterHeaderUse);

		for (Stat stat : _statCat.getStats())
		{
			// ColumnName 1 selects the full stat name and anything else the abbreviation.
			// CatSize.calculateUseWidths sets every column to 0.
			TextView statHeaderUse =
					StatsAdapter.createHeaderTextView(
							getContext(),
							_catSize.StatSizes.get(stat.Id).ColumnName == 1 ? stat.Name : stat.Abbreviation,
							_catSize.StatSizes.get(stat.Id).UseWidth,
							Gravity.END,
							stat.Id,
							headerClick);

			_catHeaderRight.addView(statHeaderUse);
		}

		// Draw the stat arrows into the right header
		_catHeaderRightWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes the initial sort run once, not on every later
				// layout.
				Utils.removeGlobalListener(_catHeaderRightWrapper, this);
				// Clicks the first stat header from code, which assumes the category has at least
				// one stat.
				headerClick(_catHeaderRight.getChildAt(0), _roster);
			}
		});
	}

	private void headerClick(View pView, ArrayList<RosterStatMin> pRoster)
	{
		String tag = (String)pView.getTag();
		// The tag splits on "_" into the column id (part 0) and the measured text width (part 1)
		// used to place the arrow.
		String[] tagParts = tag.split("_");
		long statId = Long.parseLong(tagParts[0]);
		float contentSize = Float.parseFloat(tagParts[1]);

		//Disable sorting on the header for the fixed panel when that header is disabled
		if (_headerDisabled && statId == -1)
			return;

		// Clicking the same column again flips the direction. A new column starts ascending for
		// the roster (A to Z) and descending for a stat.
		_sortAsc =
				statId == _sortedCol ?
						!_sortAsc :
						statId == -1;

		_sortedCol = statId;
		sortRosterStats(pRoster, statId, _sortAsc);
		// The roster arrow sits just right of the name text. A stat arrow sits left of its
		// right-aligned text: the parent's left plus the cell's right minus the text width.
		if(statId == -1)
		{
			_catHeaderRightWrapper.clearArrow();
			_catHeaderLeftWrapper.drawArrow(contentSize +(CatSize.MARGIN), false, _sortAsc);
		}else
		{
			float leftOffset = ((View)pView.getParent()).getLeft();
			_catHeaderLeftWrapper.clearArrow();
			_catHeaderRightWrapper.drawArrow(leftOffset + pView.getRight() - contentSize, true, _sortAsc);
		}
		// The list was reordered in place, so both adapters must redraw for the two columns to
		// stay row-aligned.
		if(null != _statsAdapter)
		{
			_statsAdapter.notifyDataSetChanged();
		}

		if(null != _statsPlayerAdapter)
		{
			_statsPlayerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Collections.sort is stable, so rows that compare equal keep their previous relative order.
	 * Descending order negates the comparison result.
	 */
	private static void sortRosterStats(
			final ArrayList<RosterStatMin> pRoster,
			final long pStatId, final boolean ascending)
	{
		if(pStatId == -1)
		{
			Collections.sort(pRoster, new Comparator<RosterStatMin>()
			{
				@Override
				public int compare(RosterStatMin lhs, RosterStatMin rhs)
				{
					if(ascending)
						return lhs.LastName.compareTo(rhs.LastName);
					else
						return -( (lhs.LastName.compareTo(rhs.LastName)));
				}
			});
		}else
		{
			Collections.sort(pRoster, new Comparator<RosterStatMin>()
			{
				@Override
				public int compare(RosterStatMin lhs, RosterStatMin rhs)
				{
					if(ascending)
						return lhs.getStat(pStatId, 0f).compareTo(rhs.getStat(pStatId, 0f));
					else
						return -(lhs.getStat(pStatId, 0f).compareTo(rhs.getStat(pStatId, 0f)));
				}
			});
		}
	}

	/**
	 * Unbundles first because a caller can ask for the title before onCreateView has run.
	 */
	public String getTitle() {
		unbundle(true);
		return _statCat.getName();
	}

	/**
	 * Empties the shared roster list in place, which also empties the list both adapters hold.
	 */
	public void dispose() {
		if (_roster != null) {
			_roster.clear();
		}

		if (_statsAdapter != null) {
			_statsAdapter.dispose();
		}

		_statCat = null;
	}

	@Override
	public GTracker getTrackingName() {
		unbundle(true);

		// The debug log uses getTitle, which needs _statCat.
		if(_bigCatTracks)
			return GTracker.doNotUseThis("NoTracky!");

		Utils.log_d(":Tracking:StatCat:",
				Tracking.Name360.STATS_CATEGORY + " | " +  getTitle()
				,false);

		return _statCat.createTracker();
	}
}
