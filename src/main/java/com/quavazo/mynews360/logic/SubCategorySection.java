/*
 * Shows the stories of one publication section for a given run date. The stories already sit in
 * the Section's pages, so downloadStories copies them into _stories in page order in a single pass
 * and then turns off further downloads, and getTop5 walks the same order to take the first five.
 * setupBlockFactory passes the factory three shared static block configurations, each built with a
 * threshold of 0, 600 or 768. tracki sends a screen view with publisher, run date, publication,
 * section and user dimensions.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.MyNewsStory;
import com.quavazo.mynews360.api.Page;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Publisher;
import com.quavazo.mynews360.api.Section;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.BlockFactory;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOne;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOne7;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOneAd;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOneAd7;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesNoImages3x2;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesPhone;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesPhoneAd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubCategorySection extends SubCategory {
	private static final String TAG = ":SubCatSection:";

	/**
	 * Built once in the static block and shared by every instance, so changing an entry affects
	 * all sections.
	 */
	private static BlockFactory.Config[] _blockConfigs = new BlockFactory.Config[3];

	static {
		_blockConfigs[0] = new BlockFactory.Config(0, BlockFactory.Settings.Default());
		_blockConfigs[0].setBlockPattern(StoriesPhone.class);
		_blockConfigs[0].setAdPattern(StoriesPhoneAd.class);

		_blockConfigs[1] = new BlockFactory.Config(600, BlockFactory.Settings.Default());
		_blockConfigs[1].setBlockPattern(StoriesAlterTwoOne7.class); // two over one picture over title
		_blockConfigs[1].setAdPattern(StoriesAlterTwoOneAd7.class);

		_blockConfigs[2] = new BlockFactory.Config(768, BlockFactory.Settings.Default());
		_blockConfigs[2].setBlockPattern(StoriesAlterTwoOne.class); // two over one picture over title
		_blockConfigs[2].setAdPattern(StoriesAlterTwoOneAd.class);
		_blockConfigs[2].setDumpPattern(StoriesNoImages3x2.class); // three in a row text only
	}

	protected Section _eSection;
	protected String _rundate;

	public SubCategorySection(Section esection, String rundate) {
		super(1, false, GTracker.forMyNews(Tracking.NameMyNews.STORY_READER));
		_eSection = esection;
		_rundate = rundate;
	}

	@Override
	public Collection<Story> downloadTop25() {
		// No top-25 fetch here, because stories come from the section itself.
		return null;
	}

	@Override
	public String getTitle() {
		// Needs _eSection to be non-null, unlike tracki, which checks for it.
		return _eSection.getAltName();
	}

	@Override
	public Long getLinkItemId() {
		return 0l;
	}

	@Override
	protected void tracki() {
		// Sends nothing when the section, publisher or publication is missing, so no hit goes out
		// with partial dimensions.
		if(_eSection == null)
			return;

		Publisher p = MyNewsApp.getPublisher(true);
		if(p == null)
			return;

		Publication pub = _eSection.getPublicationReference();
		if(pub == null)
			return;

		// The user id is turned into a string by concatenation, and dimension 13 always carries
		// the platform name.
		HitBuilders.ScreenViewBuilder tracker = new HitBuilders.ScreenViewBuilder()
				.setCustomDimension(1, p.getPrefix())
				.setCustomDimension(2, p.getPublisher())
				.setCustomDimension(3, _rundate)
				.setCustomDimension(4, pub.getName())
				.setCustomDimension(5, _eSection.getName())
		.setCustomDimension(11, "" + User.getUserId())
		.setCustomDimension(13, "Android");

		Utils.log_d(":Tracking:StrySect:", Tracking.NameMyNews.STORIES_SECTION + " | " + getTitle(), false);

		Tracking.trackScreenView(
			GTracker.forMyNews(Tracking.NameMyNews.STORIES_SECTION),
			tracker
		);
	}

	@Override
	public Boolean downloadStories() {
		// Already-copied sections return false rather than null.
		if (_canDownloadMore == false)
			return false;

		// The nested loops flatten the pages into one list, keeping page order and then story
		// order.
		for (int i = 0; i < _eSection.getPages().size(); i++)
			for (int j = 0; j < _eSection.getPages().get(i).getStories().size(); j++)
				_stories.add(_eSection.getPages().get(i).getStories().get(j));

		// Copying only once means a second call cannot add duplicate stories.
		_canDownloadMore = false;
		return false;
	}

	@Override
	public List<Story> getTop5() {
		// The result always has exactly five entries: a section with 3 stories gives those 3 plus
		// 2 nulls, so callers must handle null slots. With more than five, it keeps the first five
		// in page order.
		List<Story> stories = new ArrayList<>();

		for (int i = 0; i < _eSection.getPages().size(); i++) {
			for (int j = 0; j < _eSection.getPages().get(i).getStories().size(); j++) {
				stories.add(_eSection.getPages().get(i).getStories().get(j));
				if (stories.size() == 5)
					return stories;
			}
		}

		while (stories.size() < 5)
			stories.add(null); // no way to fill top5 space

		return stories;
	}

	public Section getSection() {
		return _eSection;
	}

	@Override
	public String getEmptyMessage(Activity activity) {
		return activity.getResources().getString(R.string.NoStoriesInThisList);
	}

	@Override
	public boolean isCategoryOverview() { return false; }

	@Override
	public boolean isParent() { return false; }

	@Override
	public void setupBlockFactory(BlockFactory blockFactory) {
		blockFactory.setupAlternatingBlockPattern(_blockConfigs);
		// The ad interval comes from AdSettings instead of a fixed number.
		blockFactory.setAdInterval(AdSettings.getItemsPerAdInCategoryList());
	}

	@Override
	public void onItemClick(Activity activity, BlockData data, boolean top5) {
		// Only MyNewsStory items are passed on to the parent's click handling; anything else is
		// ignored.
		if(data.Story == null || !(data.Story instanceof MyNewsStory))
			return;
		super.onItemClick(activity, data, top5);
	}
}
