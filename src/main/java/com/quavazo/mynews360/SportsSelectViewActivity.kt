/*
 * Builds a grid of sport blocks, two per horizontal row, and sends a block click to either the
 * stats screen or the standings screen. onCreate reads where the screen was opened from and sizes
 * each block to half the screen width minus spacing. It then adds one BlockFragment per sport into
 * the current row, all in a single fragment transaction. createRow appends a fresh row to llBlocks
 * whenever the count reaches two. The origin value travels in each block's arguments and comes
 * back through onBlockClicked, which picks the target activity from it.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.view.ViewCompat

import com.quavazo.mynews360.databinding.ActivitySportsSelectViewBinding
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.Device
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.mtsapi.Sport

//
//  SportsSelectViewActivity
//  The Block Activity for choosing stats or standings
//
class SportsSelectViewActivity : MyNewsActivity(), HomeScreenFragment.OnBlockClickedListener
{
    private lateinit var binding: ActivitySportsSelectViewBinding

    // Number of blocks placed in the current row. It is reset to 0 when a new row starts.
    private var fragmentCount = 0
    private var spacing = 4
    private var imageSize = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySportsSelectViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // where did we come from? This tells us how to treat the click event
        val whereFrom = intent.getIntExtra("com.quavazo.mynews360.ParentItemId", 1)
        // Replaces the default of 4 with the dimension resource, truncated to whole pixels.
        // createRow uses it as each row's top margin.
        spacing = resources.getDimension(R.dimen.home_screen_block_spacing).toInt()
        // empty out the list view in case we need to start over
        binding.llBlocks.removeAllViews()
        // two blocks per row
        imageSize = (Device.getScreenSize().width * 0.5f).toInt() - spacing - Device.getDIPInt(2)

        var newLinearLayout = createRow()
        val fragmentManager = supportFragmentManager
        val ft = fragmentManager.beginTransaction()
        for (sp in Sport.getSportsList()) {
            // With five sports, the rows hold 2, 2 and 1 blocks.
            if (fragmentCount == 2) {
                newLinearLayout = createRow()
                fragmentCount = 0
            }
            val args = Bundle()
            args.putInt("whereFrom", whereFrom)
            args.putLong("SPORTID", sp.sportId)
            args.putInt("SPORTGENDER", sp.genderInt)

            val f = BlockFragment
                    .newInstance(
                            sp.name,
                            imageSize,
                            imageSize,
                            0,
                            args,
                            BlockType.SPORT,
                            sp.sportId
                    )
            ft.add(newLinearLayout.id, f)
            fragmentCount++
        }
        // Commit is skipped once state has been saved, because commit would throw at that point.
        // In that case no blocks are added.
        if (!fragmentManager.isStateSaved) {
            ft.commit()
        }
    }

    fun createRow(): LinearLayout {
        val newLinearLayout = LinearLayout(this)
        // The generated id lets the transaction use this row as the container for its fragments.
        newLinearLayout.id = ViewCompat.generateViewId()
        newLinearLayout.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        newLinearLayout.orientation = LinearLayout.HORIZONTAL
        (newLinearLayout.layoutParams as LinearLayout.LayoutParams).setMargins(
                0,
                spacing,
                0,
                0
        )

        binding.llBlocks.addView(newLinearLayout)
        return newLinearLayout
    }

    override fun getTrackingName(): GTracker {
        return GTracker.for360(Tracking.Name360.SPORTS_SELECT)
    }

    override fun onBlockClicked(data: Bundle) {
        // where did we come from? Go about it differently?
        val whereFrom = data.getInt("whereFrom")
        // Origin 1 is also the default that onCreate reads when the extra is absent, so a missing
        // extra leads to the stats screen.
        if (whereFrom == 1) {
            ActivityLauncher.launchMenuActivity(this, Stats3Activity::class.java, data)
        } else {
            ActivityLauncher.launchMenuActivity(this, StandingsActivity::class.java, data)
        }
    }
}
