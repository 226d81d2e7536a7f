/*
 * Acts as the sign-in completion callback. After a successful sign-in it opens StoryActivity with
 * a back stack, passing the fragment's current story id and a story-reader tracking tag. After a
 * failed sign-in it does nothing.
 */
package com.quavazo.mynews360

import android.os.Bundle

import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Tracking

class StoryReaderFragmentMyWebViewClientUrlLoadingClosure internal constructor(private val fragment: StoryReaderFragment) : SignInActivity.OnComplete {
    override fun done(success: Boolean) {
        if (success) {
            val intent = Bundle()
            intent.putString("com.quavazo.mynews360.StoryId", fragment._currentStory?.id.toString())
            GTracker.for360(Tracking.Name360.STORY_READER).addTo(intent)
            ActivityLauncher.launchWithBackstack(fragment.activity, StoryActivity::class.java, intent)
        }
    }
}
