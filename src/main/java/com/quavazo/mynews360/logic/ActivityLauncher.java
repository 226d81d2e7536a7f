package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quavazo.mynews360.MyNewsActivity;

/**
 * Starts the app's screens.
 * A "menu" launch opens a top-level screen: the task and MyNewsActivity's emulated back stack are cleared,
 * so back from it leads to the start screen. A "back stack" launch opens a screen on top of the current one;
 * the new screen records itself on MyNewsActivity's back stack, and back returns to the current one.
 */
public class ActivityLauncher
{
	private ActivityLauncher()
	{
	}

	public static void launchMenuActivity(Activity activity, Class<?> newActivity)
	{
		launchMenuActivity(activity, newActivity, null, true);
	}

	public static void launchMenuActivity(Activity activity, Class<?> newActivity, Bundle extras)
	{
		launchMenuActivity(activity, newActivity, extras, true);
	}

	/**
	 * @param finish whether to finish the calling activity
	 */
	public static void launchMenuActivity(Activity activity, Class<?> newActivity, boolean finish)
	{
		launchMenuActivity(activity, newActivity, null, finish);
	}

	private static void launchMenuActivity(Activity activity, Class<?> newActivity, Bundle extras, boolean finish)
	{
		MyNewsActivity.clearBackStack();

		Intent intent = new Intent(activity, newActivity);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (extras != null)
		{
			intent.putExtras(extras);
		}

		activity.startActivity(intent);
		if (finish)
		{
			activity.finish();
		}
	}

	public static void launchWithBackstack(Context context, Class<?> newActivity)
	{
		launchWithBackstack(context, newActivity, null);
	}

	public static void launchWithBackstack(Context context, Class<?> newActivity, Bundle extras)
	{
		Intent intent = new Intent(context, newActivity);
		if (extras != null)
		{
			intent.putExtras(extras);
		}

		context.startActivity(intent);
	}
}
