package com.quavazo.mynews360;

import android.app.Activity;
import android.view.View;

import com.quavazo.mynews360.host.Device;

/**
 * The prompts the app opens over its first screen (first-run tips, the push/location takeover), passed as a user
 * passes them: through the tips with their buttons, "Not now" on the takeover.
 */
final class FirstRunPrompts
{
	private FirstRunPrompts()
	{
	}

	static void pass() throws Exception
	{
		// The first wait is longer, for the first prompt to open; after that, half a second with
		// no new screen (a null) ends the loop.
		for (Activity prompt = Device.next(1500); prompt != null; prompt = Device.next(500))
		{
			if (prompt instanceof TipsDialogActivity)
			{
				// Skip is tapped while it is shown, otherwise Next, until the tips finish; the
				// settle lets each page change land before the next check.
				while (!prompt.isFinishing())
				{
					View skip = prompt.findViewById(R.id.skipButton);
					(skip.isShown() ? skip : prompt.findViewById(R.id.nextButton)).performClick();
					Device.settle(200);
				}
			}
			else if (prompt instanceof TakeoverActivity)
			{
				prompt.findViewById(R.id.noButton).performClick();
			}
		}
	}
}
