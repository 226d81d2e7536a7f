package com.quavazo.mynews360.logic.categoryBlocks;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.HiderScrollView;
import com.quavazo.mynews360.logic.SubCategory;
import com.quavazo.mynews360.logic.SubCategory360;
import com.quavazo.mynews360.logic.TabStripAdapter;
import com.quavazo.mynews360.logic.categoryBlocks.items.AllTabImageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Drives a story list for one or more SubCategories with an optional tab strip; tab i always maps
 * to _subCategories.get(i).
 */
public class BlockActivityHelper
{
	private static final String TAG = ":BlockActHelper:";
	private String _openToStoryId;

	//region ---[ Fields ]---------------------------------
	private boolean _listReady = false;
	private View _progressBar;
	private View _progressBarBottom;
	private TextView _noItems;
	private View _newStoriesButton;
	private TextView _storyButtonText;
	private ArrayList<Story> _stories;
	private ViewGroup _itemList;
	private HiderScrollView _itemScrollView;
	private PagerSlidingTabStrip _tabStrip;
	private TabStripAdapter _tabStripAdapter;
	private ViewPager _tabStripPager;
	private ArrayList<SubCategory> _subCategories;
	private boolean _autoTabSwitch;  // if we are auto switching the tabs
	private boolean _bottomDownloading; // if we are currently downloading the bottom stories
	private BlockFactory _blockFactory;
	private Activity _activity;
	//endregion

	//region ---[ Constructors ]--------------------------
	public BlockActivityHelper(Activity mainActivity)
	{
		_activity = mainActivity;
	}
	//endregion

	//region ---[ Public Methods ]-------------------------

	/** Call this in the onResume of your activity
	 * 	It will make sure all views are updated correctly when the user resumes
	 *  */
	public void onResume()
	{
		// Force an update
		updateList();
		if (_subCategories != null && _subCategories.size() > 0)
			for (SubCategory sc : _subCategories)
				sc.resumeRefreshTimer();
	}
	
	/** Call this in the onPause of your activity
	 * 	It will make sure the timer to checking for new stories is paused
	 *  */
	public void onPause()
	{
		if (_subCategories != null && _subCategories.size() > 0)
			for (SubCategory sc : _subCategories)
				sc.pauseRefreshTimer();
	}

	/** Open the story with id...
	 *  After the selected subCategory is setup, a dialog will be shown using this story
	 *  NOTE: this must be called BEFORE setSubCategory
	 *
	 * @param storyId The story Id to open
	 */
	public void setOpenToStory(String storyId)
	{
		// Read by the next populateList, which opens the story once and clears it, so it has to be
		// set before setSubCategories starts the first populate.
		_openToStoryId = storyId;
	}

	/**
	 * Must run before setSubCategories, which uses these views, the adapter and the BlockFactory
	 * without null checks.
	 */
	public void onCreate(View view, final FragmentManager fragMan)
	{
		_progressBar = view.findViewById(R.id.progressBar);
		_tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabStrip);
		_tabStripPager = (ViewPager) view.findViewById(R.id.tabStripPager);
		_itemScrollView = (HiderScrollView)view.findViewById(R.id.itemScrollView);
		_noItems = (TextView)view.findViewById(R.id.noItems);
		_itemList = (ViewGroup)view.findViewById(R.id.itemList);
		_newStoriesButton = view.findViewById(R.id.newStoriesButton);
		_storyButtonText = (TextView)view.findViewById(R.id.newStoriesButtonText);
		((GradientDrawable)_newStoriesButton.getBackground()).setColor(Color.parseColor("#CC000000"));
		_tabStripAdapter = new TabStripAdapter(fragMan);
		_blockFactory = new BlockFactory(_activity);

		// Swipes move the pager one tab at a time and stop at the first and last tab.
		_itemScrollView.setOnSwipe(new HiderScrollView.iOnSwipeListener(){
			@Override
			public void fromLeft(){
				int newTab = _tabStripPager.getCurrentItem() - 1;
				if (newTab < 0)return;
				_tabStripPager.setCurrentItem(newTab);
			}

			@Override
			public void fromRight(){
				int newTab = _tabStripPager.getCurrentItem() + 1;
				if (newTab >= _tabStripAdapter.getCount())return;
				_tabStripPager.setCurrentItem(newTab);
			}
		});
	}
	//endregion

	//region ---[ Private Methods ]------------------------
	
	/** To setup this activity with one view (no flicking or subItems loading)
	 * 
	 * @param subCategory Start off this SubCategory with no child categories
	 */
	public void setSubCategories(SubCategory subCategory)
	{
		ArrayList<SubCategory> li = new ArrayList<SubCategory>();
		li.add(subCategory);
		setSubCategories(li);
	}
	/** To setup this view with one or more subCategories (like the tab strip for instagram, snapchat, twitter...)
	 *  The subCategory of the current tab is loaded initially.
	 * 
	 * @param subCategories The list of SubCategories to load
	 */
	public void setSubCategories(ArrayList<SubCategory> subCategories)
	{
		if (subCategories == null || subCategories.size() == 0)
			throw new IllegalArgumentException("You must specify at least one subCategory");
		_subCategories = subCategories;

		// Setup the first subCatgory to treat all other subCategories as childeren
		if (_subCategories.size() > 1 && _subCategories.get(0) != null)
			_subCategories.get(0).setHasChildren(true);

		// Posted to the UI thread because updateList touches views.
		for(SubCategory sc : subCategories)
			if (sc != null)
				sc.setOnUpdateRequestListener(new SubCategory.OnUpdateRequestListener() {
				@Override
				public void onUpdateRequest()
				{
					if (_activity == null) return;
					_activity.runOnUiThread(new Runnable() { @Override public void run()
					{
						updateList();
					}});
				}
			});

		// The tab strip is set up first so that getCurrentItem gives the tab to load.
		setupTabStrip();
		
		goToSubCategory(_tabStripPager.getCurrentItem());
	}

	private void setupTabStrip()
	{
		// A single null or untitled SubCategory gets no tab strip and no pager adapter, so
		// getCurrentItem stays 0.
		if (_subCategories.size() == 1
			&& (_subCategories.get(0) == null
				|| _subCategories.get(0).getTitle() == null)
		)
		{
			return;
		}
		_tabStrip.setVisibility(View.VISIBLE);
		ViewGroup tabStripParent = (ViewGroup)_tabStrip.getParent();
		// Remove the weight from the space bars
		Space spaceBar = null;
		// Only the first Space sibling is changed. Its new params keep only width and height, with
		// weight 0, so it stops taking spare room.
		for(int i = 0;i < tabStripParent.getChildCount(); i++)
		{
			View child = tabStripParent.getChildAt(i);
			if (child instanceof Space)
			{
				spaceBar = (Space)child;
				break;
			}
		}
		if (spaceBar != null)
		{
			ViewGroup.LayoutParams lp = spaceBar.getLayoutParams();
			LinearLayout.LayoutParams newLp = new LinearLayout.LayoutParams(lp.width, lp.height, 0);
			spaceBar.setLayoutParams(newLp);
		}

		// Titles are added in list order, which keeps pager position and list index the same.
		for (int i = 0; i < _subCategories.size(); i++)
		{
			_tabStripAdapter.addItem(_subCategories.get(i).getTitle());
		}
		_tabStripPager.setAdapter(_tabStripAdapter);
		_tabStrip.setTextSize(Device.getPxFromSp(12));
		_tabStrip.setViewPager(_tabStripPager);
		_tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			/**
			 * This method will be invoked when the current page is scrolled, either as part
			 * of a programmatically initiated smooth scroll or a user initiated touch scroll.
			 *
			 * @param position             Position index of the first page currently being displayed.
			 *                             Page position+1 will be visible if positionOffset is nonzero.
			 * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
			 * @param positionOffsetPixels Value in pixels indicating the offset from position.
			 */
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			/**
			 * This method will be invoked when a new page becomes selected. Animation is not
			 * necessarily complete.
			 *
			 * @param position Position index of the new selected page.
			 */
			@Override
			public void onPageSelected(int position)
			{
				// While set, tab changes do not load a SubCategory.
				if (_autoTabSwitch) return;
				goToSubCategory(position);
			}
		});

		// Make the first view be size 14
		View firstView = _tabStrip.getChild(0);
		// The first tab is drawn at 14sp, above the 12sp set for the strip.
		if (firstView != null && firstView instanceof TextView)
			((TextView) firstView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	}

	/**
	 * Switches the list to one SubCategory: drops the previous stories and blocks, cancels pending
	 * downloads, then downloads first or populates directly.
	 */
	private void goToSubCategory(final int index)
	{
		final SubCategory subCategory = _subCategories.get(index);
		subCategory.track();
		_stories = new ArrayList<Story>();
		_blockFactory.reset();
		// Cancelled tasks return early in onPostExecute, so a previous tab's results never land in
		// this list.
		if (_goToDownloadTask != null)
			_goToDownloadTask.cancel(true);
		if (_bottomDownloadTask != null)
			_bottomDownloadTask.cancel(true);
		_bottomDownloading = false;
		subCategory.reset();

		if (!subCategory.hasStories())
		{
			_noItems.setVisibility(View.GONE);
			_itemList.setVisibility(View.GONE);
			_progressBar.setVisibility(View.VISIBLE);
			_goToDownloadTask = new AsyncTask<Void, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Void... params)
				{
					Boolean foundMore;
					// Repeats until a download returns false or null, or getGrabAmount stories are
					// held. For example, with a grab amount of 20 and 8 stories per download, it
					// downloads three times.
					do
					{
						if (isCancelled()) return null;
						foundMore = subCategory.downloadStories();
					}while (foundMore != null && foundMore && subCategory.numStories() < subCategory.getGrabAmount());
					return foundMore;
				}

				@Override
				protected void onPostExecute(Boolean foundMore)
				{
					if (isCancelled()) return;
					_progressBar.setVisibility(View.GONE);
					// Results are dumped only on an explicit false. A null result is not treated
					// as the end.
					populateList(new PopulateDirectives(subCategory, true).dumpResults(foundMore != null && !foundMore));
					_itemList.setScrollY(0);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			populateList(new PopulateDirectives(subCategory, true));
			_itemList.setScrollY(0);
		}

		// Bottom loading stays off until the populate task has added every block.
		_listReady = false;
		_itemScrollView.setOnReachedBottomListener(new HiderScrollView.iOnReachedBottomListener()
		{
			@Override
			public void onReachedBottom()
			{
				_activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						if (!_listReady) return;
						if (subCategory.isCategoryOverview()) return;
						if (!subCategory.canDownloadMore()) return;
						// A new task is made for each bottom hit. onPreExecute cancels it while
						// another is running, so only one bottom download runs at a time.
						new AsyncTask<Void, Void, Boolean>()
						{
							@Override
							protected void onPreExecute()
							{
								// Prevent multiple downloads occurring at the same time
								if (_bottomDownloading)
								{
									cancel(true);
									return;
								}
								int size75 = Device.getDIPInt(75);
								_progressBarBottom = new ProgressBar(_activity);
								LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(size75, size75);
								parms.topMargin = parms.bottomMargin = Device.getDIPInt(10);
								parms.gravity = Gravity.CENTER_HORIZONTAL;
								_progressBarBottom.setLayoutParams(parms);
								if (_itemList != null)
									_itemList.addView(_progressBarBottom);
								_bottomDownloading = true;
								// Kept so goToSubCategory can cancel it when the tab changes.
								_bottomDownloadTask = this;
							}

							@Override
							protected Boolean doInBackground(Void... params)
							{
								if (isCancelled()) return null;
								return subCategory.downloadStories();
							}

							@Override
							protected void onPostExecute(Boolean foundMore)
							{
								if (isCancelled()) return;
								_bottomDownloading = false;

								if (_itemList != null && _progressBarBottom != null)
									_progressBarBottom.setVisibility(View.INVISIBLE);

								// A null result rebuilds nothing; only the indicator goes.
								if (foundMore == null)
								{
									// Remove the loading indicator if the download gave no result
									if (_itemList != null && _progressBarBottom != null)
										_itemList.removeView(_progressBarBottom);
								}
								else
								{
									populateList(new PopulateDirectives(subCategory)
										.dumpResults(!foundMore)
										.scrollMore());
									// With no more stories, over-scroll feedback only shows when
									// the content scrolls.
									if (!foundMore)
										_itemList.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
								}
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
			}
		});
	}

	/**
	 * Each StoryBlock is stored as its view's tag. Dividers and the bottom progress bar have no
	 * such tag and are skipped.
	 */
	private void updateList()
	{
		if (_itemList == null) return;

		StoryBlock sb;
		for(int i = 0; i < _itemList.getChildCount(); i++)
		{
			View child = _itemList.getChildAt(i);
			sb = null;
			if (child.getTag() instanceof StoryBlock)
				sb = (StoryBlock)child.getTag();
			if (sb != null)
				sb.update();
		}
	}

	private AsyncTask<Void, Void, Boolean> _goToDownloadTask;
	private AsyncTask<Void, Void, Boolean> _bottomDownloadTask;
	private AsyncTask<Void, Void, Void> _populateTask;
	/**
	 * Any earlier populate task is cancelled first, so only one adds views at a time.
	 */
	private void populateList(final PopulateDirectives directives)
	{
		if (_populateTask != null) _populateTask.cancel(true);

		// The refresh timer restarts on every populate. Its listener only shows the new-stories
		// button.
		directives.SubCategory.startRefreshTimer(new OnRefreshListener());
		_storyButtonText.setText(directives.SubCategory.getNewButtonText());
		_newStoriesButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				_activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						// Under 100 px from the top, the list reloads at once. Otherwise it
						// scrolls to the top over 750 ms and reloads 250 ms later. The Timer
						// thread posts back to the UI thread.
						if (_itemScrollView.getScrollY() < 100)
							populateList(directives.refresh());
						else
						{
							ObjectAnimator animation = ObjectAnimator
								.ofInt(_itemScrollView, "scrollY", 0)
								.setDuration(750);
							animation.addListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {}
								@Override
								public void onAnimationCancel(Animator animation) {}
								@Override
								public void onAnimationRepeat(Animator animation) {}
								@Override public void onAnimationEnd(Animator animation) {
									new Timer().schedule(new TimerTask() {
										@Override
										public void run() {
											_activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													populateList(directives.refresh());
												}
											});
										}
									}, 250);
								}
							});
							animation.start();
						}
					}
				});
			}});
		
		if (!directives.SubCategory.hasStories())
		{
			_noItems.setText(directives.SubCategory.getEmptyMessage(_activity));
			_noItems.setVisibility(View.VISIBLE);
			_itemList.setVisibility(View.GONE);
			return;
		}
		else
		{
			_noItems.setVisibility(View.GONE);
			_itemList.setVisibility(View.VISIBLE);
		}
		// Only refresh() sets ReloadOnly, which restarts story indices, stories and blocks.
		// goToSubCategory has already reset them for a new tab.
		if (directives.ClearList)
		{
			_itemList.removeAllViews();
			_itemList.setScrollY(0);
			if (directives.ReloadOnly)
			{
				directives.SubCategory.resetStoryIndices();
				_stories = new ArrayList<Story>();
				_blockFactory.reset();
			}
			_newStoriesButton.setVisibility(View.GONE);
		}
		else if (directives.SubCategory.divideViews())// Check if we have to add a divider
			_itemList.addView(StoryBlock.horizontalDivider(_activity.getApplicationContext()));

		_blockFactory.setDumpOnComplete(directives.DumpResults);
		_blockFactory.setOnClickListener(new StoryItem.OnClickListener(){
			@Override
			public void onClick(BlockData clickData)
			{
				// Tapping the title of an AllTabImageItem switches to the tab whose link item id
				// and title match the story's category. Any other tap on that block does nothing.
				if (clickData == null) return;
				// Special on clicks for InstaSnapBlocks
				if (clickData.Story != null && clickData.BlockType == AllTabImageItem.class)
				{
					if (clickData.ClickedItem == null) return;
					// Title takes you to the category
					if (clickData.ClickedItem.equalsIgnoreCase("title"))
						for(int i = 0; i < _subCategories.size(); i++)
							if (_subCategories.get(i).getLinkItemId().longValue() == clickData.Story.getCategoryId()
								&& _subCategories.get(i).getTitle().compareTo(clickData.Story.getCategoryTitle()) == 0)
							{
								_tabStripPager.setCurrentItem(i);
								return;
							}
					return;
				}

				directives.SubCategory.onItemClick(_activity, clickData, false);
			}
		});

		// fillStoriesNext adds the next stories to _stories. The local reference pins this list
		// for the background task even if goToSubCategory replaces the field.
		directives.SubCategory.fillStoriesNext(_stories);
		directives.SubCategory.setupBlockFactory(_blockFactory);
		final ArrayList<Story> stories = _stories;
		_populateTask = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				if (super.isCancelled()) return null;
				if (directives.ClearList)
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_itemList.removeAllViews();
						}
					});

				boolean firstView = true;
				boolean fromWebSocket = directives.SubCategory instanceof SubCategory360
					&& ((SubCategory360)directives.SubCategory).isBreaking();
				for (final View v : _blockFactory.createBlocks(stories, fromWebSocket))
				{
					if (super.isCancelled()) return null;
					// Each block is added on the UI thread while this thread waits on the
					// semaphore, then pauses 10 ms, so blocks appear one by one in order.
					final Semaphore waitOnMe = new Semaphore(0);
					final boolean firstFinal = firstView;
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The first block hides the main progress bar. Each later block gets a
							// divider before it when divideViews is true.
							if (firstFinal)
								_progressBar.setVisibility(View.GONE);
							else if (directives.SubCategory.divideViews())
								_itemList.addView(StoryBlock.horizontalDivider(_activity.getApplicationContext()));
							_itemList.addView(v);
							
							if (_progressBarBottom != null)
								_itemList.removeView(_progressBarBottom);

							waitOnMe.release();
						}
					});
					try{waitOnMe.acquire();}catch(Exception e){}
					if (super.isCancelled()) return null;
					try{Thread.sleep(10);}catch(Exception e){}
					firstView = false;
				}

				// Set only when every block was added without cancellation.
				_listReady = true;
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The pending story opens on the first populate after setOpenToStory, then is cleared.
		if (_openToStoryId != null)
		{
			directives.SubCategory.openStory(_activity, _openToStoryId, false);
			_openToStoryId = null;
		}
	}

	/**
	 * setSubCategories has to be called again after this, because every SubCategory is dropped.
	 */
	public void reset()
	{
		_progressBar.setVisibility(View.VISIBLE);
		_itemList.removeAllViews();
		_itemList.setScrollY(0);
		_stories = new ArrayList<Story>();
		_blockFactory.reset();
		_newStoriesButton.setVisibility(View.GONE);
		// This also empties the list passed to setSubCategories, which is stored without a copy.
		_subCategories.clear();
	}

	//endregion

	//region ---[ Classes ]--------------------------------

	private class PopulateDirectives
	{
		// SubCategory to create the stuff from
		public SubCategory SubCategory;
		// If we should clear the list
		public boolean ClearList;
		// Indicates if we have no more stories and should remove the loading at the bottom of the list
		public boolean DumpResults;
		// After we are finished populating if we should scroll more
		public boolean ScrollMore;
		public boolean ReloadOnly;
		public PopulateDirectives(SubCategory subCategory){SubCategory = subCategory;}
		public PopulateDirectives(SubCategory subCategory, boolean clearList){SubCategory = subCategory; ClearList = clearList;}
		public PopulateDirectives dumpResults(boolean b){DumpResults = b; return this;}
		public PopulateDirectives dumpResults(){DumpResults = true; return this;}
		public PopulateDirectives scrollMore(boolean b){ScrollMore = b; return this;}
		public PopulateDirectives scrollMore(){ScrollMore = true; return this;}
		/**
		 * Turns these directives into a full reload and returns the same object.
		 */
		public PopulateDirectives refresh(){ClearList = true; DumpResults = false; ScrollMore = false; ReloadOnly = true; return this;}
	}

	public class OnRefreshListener
	implements SubCategory.OnRefreshListener
	{
		/**
		 * On the first tab, a refresh from any SubCategory counts. On other tabs, only the one
		 * whose title matches the current tab counts.
		 */
		@Override
		public void onRefresh(final SubCategory subCategory, final Collection<Story> newStories, final Collection<Story> deletedStories, final Collection<Story> updateStories)
		{
			// Ignore updates for other tabs unless the first tab is selected
			if (_tabStripPager.getCurrentItem() != 0
				&& !subCategory.getTitle().equals(
				_subCategories.get(_tabStripPager.getCurrentItem()).getTitle()))
					return;
			_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// New stories only show the button. The list changes only when it is pressed.
					if (newStories != null && newStories.size() > 0)
						_newStoriesButton.setVisibility(View.VISIBLE);

					if (updateStories != null && updateStories.size() > 0)
						updateList();
				}
			});
		}
	}
	//endregion

}
