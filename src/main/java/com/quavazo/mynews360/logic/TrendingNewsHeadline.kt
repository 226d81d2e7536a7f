/*
 * Provides a headline row that shows one story title. When the title is tapped, the row opens the
 * story screen, passing that story's id and a tracking entry in its arguments. Callers change its
 * look through the highlight and divider methods.
 */
package com.quavazo.mynews360.logic

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.quavazo.mynews360.StoryActivity
import com.quavazo.mynews360.databinding.TrendingNewsHeadlineBinding

class TrendingNewsHeadline : ConstraintLayout {

    private val ctx: Context
    private var binding: TrendingNewsHeadlineBinding
    private val storyId: String

    /**
     * The framework constructors, used when inflating from XML, pass an empty story id and
     * headline, so a tap on such a row opens the story screen with an empty id.
     */
    constructor(ctx: Context) :
            this("", "", ctx)

    constructor(ctx: Context, attributeSet: AttributeSet) :
            this("", "", ctx, attributeSet)

    constructor(ctx: Context, attributeSet: AttributeSet, defStyleAttr: Int) :
            this("", "", ctx, attributeSet, defStyleAttr)

    constructor(storyId: String, headline: String, ctx: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) :
            super(ctx, attributeSet, defStyleAttr) {
        this.storyId = storyId
        this.ctx = ctx
        // Inflates with this view as parent so the layout's children become part of the row;
        // binding must exist before the text and listener below are set.
        binding = TrendingNewsHeadlineBinding.inflate(LayoutInflater.from(ctx), this)
        binding.headline.text = headline

        binding.headline.setOnClickListener {
            // The tracking entry is added to the same bundle, so the launched screen receives both
            // the story id and the tracking data.
            val args = Bundle()
            args.putString("com.quavazo.mynews360.StoryId", storyId)

            //tracking
            GTracker.for360(Tracking.Name360.STORY_READER)
                .addTo(args)

            ActivityLauncher.launchWithBackstack(ctx, StoryActivity::class.java, args)
        }
    }

    /**
     * highlight and removeHighlight each set both colour and weight, so calling either one fully
     * replaces the other's styling.
     */
    fun highlight() {
        binding.headline.setTextColor(Color.RED)
        binding.headline.setTypeface(null, Typeface.BOLD)
    }

    fun removeHighlight() {
        binding.headline.setTextColor(Color.BLACK)
        binding.headline.setTypeface(null, Typeface.NORMAL)
    }

    fun hideDivider() {
        // GONE also removes the divider's space from the layout, unlike INVISIBLE.
        binding.divider.visibility = GONE
    }
}
