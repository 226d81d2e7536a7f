package com.quavazo.mynews360.logic;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quavazo.mynews360.api.Rundates;
import com.roomorama.caldroid.CaldroidFragment;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * Calendar on which only the given rundates can be picked
 */
public class ActiveCalendar extends CaldroidFragment
{
	private final SimpleDateFormat _format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

	/**
	 * Makes the rundates ("MM/dd/yyyy") the only dates that can be picked.
	 * Call it before the calendar is shown.
	 */
	public void setActiveDates(Rundates rundates)
	{
		HashSet<Date> activeDates = new HashSet<Date>();
		if (rundates != null)
		{
			for (String rundate : rundates)
			{
				try
				{
					activeDates.add(_format.parse(rundate));
				}
				catch (ParseException ignored)
				{
				}
			}
		}

		Calendar day = Calendar.getInstance();
		if (activeDates.isEmpty())
		{
			// No rundates: a range that ends before it starts disables every date
			setMaxDate(day.getTime());
			day.add(Calendar.DAY_OF_MONTH, 1);
			setMinDate(day.getTime());
			return;
		}

		Date first = Collections.min(activeDates);
		Date last = Collections.max(activeDates);

		// Disable the days between the first and last rundate that are not rundates
		ArrayList<Date> disabledDates = new ArrayList<Date>();
		day.setTime(first);
		while (day.getTime().before(last))
		{
			if (!activeDates.contains(day.getTime()))
			{
				disabledDates.add(day.getTime());
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}

		setMinDate(first);
		setMaxDate(last);
		setDisableDates(disabledDates);
	}

	/**
	 * @return the date as a rundate ("MM/dd/yyyy")
	 */
	public String format(Date date)
	{
		return _format.format(date);
	}

	/**
	 * Caldroid's onDetach clears the fragment's child fragment manager (a workaround for the old support library),
	 * which the AndroidX fragment reads right after it: it is put back, else closing the calendar crashes.
	 */
	@Override
	public void onDetach()
	{
		FragmentManager children = getChildFragmentManager();
		super.onDetach();
		try
		{
			Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
			field.setAccessible(true);
			field.set(this, children);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}
}
