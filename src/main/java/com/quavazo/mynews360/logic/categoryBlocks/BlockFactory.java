/*
 * Turns a list of stories into a sequence of inflated views by cycling through patterns of block
 * templates. Templates are built once by reflection from class arrays, either given directly or
 * taken from the Config that best fits the screen width. Each template's createNew then builds the
 * real blocks from the shared story list. createBlocks walks the main pattern, inserts ad blocks
 * once enough stories have been consumed, and may then fall back to a dump pattern. Counters for
 * stories consumed, ads and pattern position carry over between calls until reset.
 */
package com.quavazo.mynews360.logic.categoryBlocks;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;

public class BlockFactory {

	/**
	 * Counts stories consumed since the last ad; once it reaches _adInterval, the next pattern
	 * slot tries an ad first.
	 */
	private int _adCounter;
	private int _adInterval;
	private int _adPatternIndex;
	private Context _context;
	private boolean _dumpOnComplete;
	/**
	 * Pattern index where createNew last returned null; the next createBlocks call resumes the
	 * main pattern from here.
	 */
	private int _lastNullPattern;
	private StoryItem.OnClickListener _onClickListener;
	private StoryBlock[] _alternatingAdBlocks;
	private StoryBlock[] _alternatingBlocks;
	private StoryBlock[] _alternatingDumpBlocks;
	private int _storiesConsumed;
	private Settings _settings;

	/**
	 * Builds one template per non-null class through its declared Dimensions constructor, made
	 * accessible just for the call, and rethrows any reflection failure unchecked. Returns null
	 * for a null, empty or all-null pattern, which callers treat as having no pattern.
	 */
	private static StoryBlock[] initializePattern(Class<? extends StoryBlock>[] pattern) {
		if (pattern == null || pattern.length == 0)
			return null;

		ArrayList<StoryBlock> blocks = new ArrayList<>();
		StoryBlock dummy;
		for (int i = 0; i < pattern.length; i++) {
			if (null != pattern[i]) {
				try {
					Constructor<? extends StoryBlock> cons = pattern[i].getDeclaredConstructor(Dimensions.class);
					cons.setAccessible(true);
					dummy = cons.newInstance(new Dimensions(0, 0));
					cons.setAccessible(false);
				} catch (Exception e) {
					throw new RuntimeExecutionException(e);
				}

				blocks.add(dummy);
			}
		}
		return (0 == blocks.size() ? null : (StoryBlock[]) blocks.toArray(new StoryBlock[blocks.size()]));
	}

	public static class Settings {

		public boolean AdsDisabled;

		private Settings() {

		}

		public static Settings Default() {
			return new Settings();
		}

		public static Settings NoAds() {
			Settings settings = Default();
			settings.AdsDisabled = true;
			return settings;
		}
	}

	public Settings getSettings() {
		// A null _settings yields a fresh default on each call, where AdsDisabled is false.
		return _settings == null ? Settings.Default() : _settings;
	}

	public BlockFactory(Context context) {
		_context = context;
	}

	public static class Config {

		public Class<? extends StoryBlock>[] AdPattern;
		public Class<? extends StoryBlock>[] BlockPattern;
		public Class<? extends StoryBlock>[] DumpPattern;
		public int MinScreenWidth;
		public Settings Settings;

		public Config(int minScreenWidth, Settings settings) {
			// The width passes through Device.getDIPInt before setupAlternatingBlockPattern
			// compares it with the screen width.
			MinScreenWidth = Device.getDIPInt(minScreenWidth);
			Settings = settings;
		}

		public void setBlockPattern(final Class<? extends StoryBlock>... pattern) {
			BlockPattern = pattern;
		}

		public void setAdPattern(Class<? extends StoryBlock>... pattern) {
			AdPattern = pattern;
		}

		public void setDumpPattern(Class<? extends StoryBlock>... pattern) {
			DumpPattern = pattern;
		}
	}

	public final void setupAlternatingBlockPattern(final Config... configs) {
		if (configs == null) {
			return;
		}
		Config currentConfig = null;
		int windowWidth = Device.getScreenSize().getWidth();
		// The first config is always taken, then replaced by any config whose minimum fits the
		// window and is larger. Example: with minimums of 0, 600 and 900 and a window of 700, the
		// 600 config is chosen.
		for (Config conf : configs) {
			if (null == currentConfig || (conf.MinScreenWidth <= windowWidth && conf.MinScreenWidth > currentConfig.MinScreenWidth)) {
				currentConfig = conf;
			}
		}
		if (currentConfig == null)
			return;

		setupAlternatingBlockPattern(currentConfig.Settings, currentConfig.BlockPattern);
		setupAlternatingAdBlockPattern(currentConfig.AdPattern);
		setupAlternatingDumpBlockPattern(currentConfig.DumpPattern);
	}

	@SafeVarargs
	public final void setupAlternatingBlockPattern(final Settings settings, final Class<? extends StoryBlock>... pattern) {
		_settings = settings;
		_alternatingBlocks = initializePattern(pattern);
	}

	@SafeVarargs
	public final void setupAlternatingAdBlockPattern(final Class<? extends StoryBlock>... pattern) {
		_alternatingAdBlocks = initializePattern(pattern);
	}

	@SafeVarargs
	public final void setupAlternatingDumpBlockPattern(final Class<? extends StoryBlock>... pattern) {
		_alternatingDumpBlocks = initializePattern(pattern);
	}

	private StoryBlock getNextAd() {
		if (_alternatingAdBlocks == null || _alternatingAdBlocks.length == 0) {
			return null;
		}
		// Cycles round-robin through the ad templates: with two ads the indices run 0, 1, 0, 1.
		if (_adPatternIndex < 0) {
			_adPatternIndex = 0;
		}
		if (_adPatternIndex >= _alternatingAdBlocks.length) {
			_adPatternIndex = 0;
		}
		return _alternatingAdBlocks[_adPatternIndex++];
	}

	public void setAdInterval(int adInterval) {
		_adInterval = adInterval;
	}

	public void setDumpOnComplete(boolean flag) {
		_dumpOnComplete = flag;
	}

	public void setOnClickListener(StoryItem.OnClickListener listener) {
		_onClickListener = listener;
	}

	private StoryBlock[] getAlternatingBlocks() {
		return _alternatingBlocks;
	}

	/**
	 * Clears the counters and the resume position so the next createBlocks starts the patterns
	 * afresh; settings, patterns and the ad interval are kept.
	 */
	public void reset() {
		_storiesConsumed = 0;
		_adCounter = 0;
		_lastNullPattern = 0;
		_adPatternIndex = 0;
		_dumpOnComplete = false;
		_onClickListener = null;
	}

	public Collection<ViewGroup> createBlocks(ArrayList<Story> stories, boolean isBreaking) {
		ArrayList<ViewGroup> blocks;
		blocks = new ArrayList<>();

		// Ads are inserted only when the ad pattern is non-empty and the interval is above 2.
		int blocksCreated = loopPattern(blocks, _alternatingAdBlocks != null && _alternatingAdBlocks.length > 0 && _adInterval > 2, stories, isBreaking);

		// The dump pattern runs when the main pattern produced nothing, or when dumping on
		// completion was requested and a dump pattern exists.
		if (blocksCreated == 0 || _dumpOnComplete && _alternatingDumpBlocks != null && _alternatingDumpBlocks.length > 0) {
			loopPatternDump(blocks, stories, isBreaking);
		}
		return blocks;
	}

	private int loopPattern(ArrayList<ViewGroup> blocks, boolean interjectAds, ArrayList<Story> stories, boolean isBreaking) {
		// Exit quickly if there are no viewGroups
		if (blocks == null) {
			return -1;
		}

		int blocksCreated = 0;
		StoryBlock current = null;
		// Resumes where the previous call stopped; after a full pass the loop restarts at 0, and
		// it ends only when the last slot of a pass yields null.
		int start = _lastNullPattern;
		while (true) {
			for (int i = start; i < getAlternatingBlocks().length; i++) {

				current = null;
				// Example: with an interval of 5, two blocks of 3 stories bring the counter to 6,
				// so the next slot places an ad first, and i-- makes the loop retry that slot for
				// a normal block.
				boolean addAd = interjectAds && _adCounter >= _adInterval && !getSettings().AdsDisabled;

				if (addAd) {
					// Add an ad
					StoryBlock template = getNextAd();
					if (template != null) {
						current = template.createNew(_context, stories, !_dumpOnComplete, false);
					}

					// Check to make sure that we hit something
					if (current != null) {
						// Move the index back a tick and reset our ad counter
						i--;
						_adCounter = 0;
					}
				}

				// allowFillEnd is false only when dumping on completion is set and no dump pattern
				// exists to take the remaining stories.
				if (current == null) {
					// Add a normal category block
					current = getAlternatingBlocks()[i].createNew(_context, stories, !_dumpOnComplete || (_alternatingDumpBlocks != null && _alternatingDumpBlocks.length != 0), isBreaking);
				}

				if (current == null) {
					_lastNullPattern = i;
				} else {
					// The listener must be set before inflate, because StoryItem refuses it once a
					// view exists.
					current.setOnClickListener(_onClickListener);
					current.inflate();
					_storiesConsumed += current.storiesConsumed();
					_adCounter += current.storiesConsumed();
					blocksCreated++;
					blocks.add(current.getView());

					// Sleep briefly so we don't trigger an ANR
					try {
						Thread.sleep(10);
					} catch (Exception ignored) {
					}
				}
			}
			// If the last block of the pattern was created, start the pattern
			// over at index 0
			if (current == null) {
				return blocksCreated;
			}
			start = 0;
		}
	}

	private void loopPatternDump(ArrayList<ViewGroup> blocks, ArrayList<Story> stories, boolean isBreaking) {
		if (_alternatingDumpBlocks == null) {
			return;
		}

		StoryBlock current = null;
		// Repeats full passes over the dump pattern until the last template of a pass returns
		// null; these blocks don't advance the ad counter.
		if (0 != stories.size()) {
			do {
				for (int i = 0; i < _alternatingDumpBlocks.length; i++) {
					current = _alternatingDumpBlocks[i].createNew(_context, stories, false, isBreaking);
					if (current != null) {
						current.setOnClickListener(_onClickListener);
						current.inflate();
						_storiesConsumed += current.storiesConsumed();
						blocks.add(current.getView());
					}
				}
			} while (current != null);
		}
	}
}
