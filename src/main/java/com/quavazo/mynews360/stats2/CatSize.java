/*
 * Measures pixel widths for a stat category's columns by setting text into the given TextViews and
 * reading their measured sizes. For each stat it stores the widest data value, the abbreviation
 * width and the name width in a StatSize keyed by stat id. It then sizes the roster column from
 * the header and stacked first and last names, clamped to DATA_MAX_WIDTH. calculateUseWidths fixes
 * each column's final width. Serializable so it can travel in fragment arguments.
 */
package com.quavazo.mynews360.stats2;

import android.widget.TextView;

import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.RosterStatMin;
import com.quavazo.mynews360.mtsapi.Stat;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Measured column widths for a stat category
 *
 */
public class CatSize implements Serializable
{
	/**
	 * Padding added on each side of every column.
	 */
	public static final int MARGIN = Device.getPxFromSp(8);
	/**
	 * 40% of screen width, recomputed at each calculateStatWidths call so it follows the current
	 * width. For example, 1080 gives 432.
	 */
	public static float DATA_MAX_WIDTH = Device.getScreenSize().getWidth() * 0.4F;
	public HashMap<Long, StatSize> StatSizes = new HashMap<>();
	public int RosterUseWidth, RosterUseHeight;
	public boolean FitsOnScreen;
	private int _totalDataWidth, _totalDataWidthAbbrev;

	private CatSize(){}

	/**
	 * Measures last names with the data TextView and passes false for the scrollable flag.
	 */
	public static CatSize calculateStatWidths(Iterable<RosterStatMin> pRoster, StatCategoryMin pCat, String pRosterHeader, TextView pForHeader, TextView pForData)
	{
		return calculateStatWidths(pRoster,pCat,pRosterHeader,pForHeader,pForData,pForData,false);
	}

	/**
	 * Gets the max size of all measurements with this TextView.
	 * Feed this your max dataset, then use this for Views that display data
	 *
	 * */
	public static CatSize calculateStatWidths(Iterable<RosterStatMin> pRoster, StatCategoryMin pCat, String pRosterHeader, TextView pForHeader, TextView pForData, TextView pForLastName, boolean pIsScrollableLayout)
	{
		CatSize.DATA_MAX_WIDTH = Device.getScreenSize().getWidth() * 0.4F;
		CatSize catSize = new CatSize();

		// Each stat scans the whole roster, so cost is stats × players measurements.
		for (Stat stat : pCat.getStats())
		{
			float maxWidth = 0f;

			for (RosterStatMin rosterStatMin : pRoster)
			{
				String statString = rosterStatMin.getStatString(stat.Id);

				float width = calculateTextViewWidth(statString, pForData);

				if (width > maxWidth)
					maxWidth = width;
			}

			StatSize ArrayValue = new StatSize();
			ArrayValue.DataWidth = (int)Math.ceil(maxWidth);
			ArrayValue.AbbrevWidth = (int)Math.ceil(calculateTextViewWidth(stat.Abbreviation, pForHeader));
			ArrayValue.NameWidth = (int)Math.ceil(calculateTextViewWidth(stat.Name, pForHeader));

			catSize.StatSizes.put(stat.Id,ArrayValue);
		}

		// AtomicInteger serves as a mutable out-parameter that carries the tallest row height
		// back.
		AtomicInteger rosterDataHeight = new AtomicInteger(0);

		catSize.RosterUseWidth = calculateRosterDataWidth(pRoster, pRosterHeader, pForHeader, pForData, pForLastName, rosterDataHeight);
		catSize.RosterUseHeight = rosterDataHeight.get();

		catSize.calculateUseWidths();

		return catSize;
	}

	public static float calculateTextViewWidth(String toBeMeasured, TextView pForMeasuring)
	{
		return calculateTextViewWidth(toBeMeasured, pForMeasuring, null);
	}

	public static float calculateTextViewWidth(String toBeMeasured, TextView pForMeasuring, AtomicInteger pHeight)
	{
		// measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural unwrapped size.
		// The result is that width plus 2.
		pForMeasuring.setText(toBeMeasured);
		pForMeasuring.measure(0, 0);
		if (null != pHeight)
			pHeight.set(!Utils.isNEW(toBeMeasured) ? pForMeasuring.getMeasuredHeight() : 0);

		return pForMeasuring.getMeasuredWidth()+2;
	}

	private static int calculateRosterDataWidth(Iterable<RosterStatMin> pRoster, String pRosterHeader,
												TextView pForHeader, TextView pForData, TextView pForLastName, AtomicInteger rosterDataHeight)
	{
		// Value for the 'roster'
		float rosterWidth = calculateTextViewWidth(pRosterHeader, pForHeader);
		float maxWidth = 0f;

		AtomicInteger lastNameMeasureHeight = new AtomicInteger(0);
		AtomicInteger firstNameMeasureHeight = new AtomicInteger(0);

		for(RosterStatMin rs : pRoster)
		{
			float lastNameWidth = calculateTextViewWidth(rs.getLastNameForStats(), pForLastName, lastNameMeasureHeight);

			if (lastNameWidth > maxWidth)
				maxWidth = lastNameWidth;

			// First and last name are stacked, so a row's width is the wider of the two lines.
			float fullName =
					Math.max(
							lastNameWidth,
							calculateTextViewWidth(rs.getFirstNameForStats(), pForData, firstNameMeasureHeight));

			if (fullName > maxWidth)
				maxWidth = fullName;

			// Row height is the two lines' heights added. The tallest row found so far is kept.
			int rowMeasureHeight = lastNameMeasureHeight.get() + firstNameMeasureHeight.get();

			if (rowMeasureHeight > rosterDataHeight.get())
				rosterDataHeight.set(rowMeasureHeight);
		}

		// Clamp the roster column to DATA_MAX_WIDTH
		return (int)Math.ceil(Math.min(Math.max(rosterWidth, maxWidth), DATA_MAX_WIDTH));
	}

	/**
	 * Builds two totals, one using full-name headers and one using abbreviations, each adding two
	 * margins per column. For example, data 40, name 120, abbrev 30 and MARGIN 16 add 152 and 72.
	 */
	private void calculateUseWidths()
	{
		Device.getScreenSize().getWidth();

		_totalDataWidth = 0;
		_totalDataWidthAbbrev = 0;

		// Total widths with full names and with abbreviated headers
		for(long stats : this.StatSizes.keySet())
		{
			StatSize statSize = this.StatSizes.get(stats);
			int maxStatWidth = Math.max(/*DataView*/statSize.DataWidth, /*HeaderView*/statSize.NameWidth);

			_totalDataWidth += (maxStatWidth + MARGIN + MARGIN);

			maxStatWidth = Math.max(/*DataView*/statSize.DataWidth, /*HeaderView*/statSize.AbbrevWidth);

			_totalDataWidthAbbrev += (maxStatWidth + MARGIN + MARGIN);
		}

		// Every column uses abbreviated headers
		for(long stats : this.StatSizes.keySet())
		{
			StatSize statSize = this.StatSizes.get(stats);

			/*DataView*/
			statSize.UseWidth = Math.max(statSize.DataWidth, statSize.AbbrevWidth);
			statSize.ColumnName = 0;

			this.FitsOnScreen = true;
		}
	}

	// A lil override to allow us to force stuff to fit where a certain element is taking up the leftover space
	public void forceFit()
	{
		// The roster takes whatever width the abbreviated columns leave, minus two margins. For
		// example, 1080 − 600 − 32 = 448. There is no lower bound, so columns wider than the
		// screen give a negative width.
		this.RosterUseWidth = (Device.getScreenSize().getWidth() - _totalDataWidthAbbrev);
		this.RosterUseWidth -= (MARGIN+MARGIN); //small correction
	}
}
