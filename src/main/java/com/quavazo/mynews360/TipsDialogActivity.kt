/*
 * Shows a first-run tips walkthrough as a pager of tip pages with dot indicators and skip/next
 * buttons. onCreate builds an ordered list of tip types, depending on whether AppMts is enabled
 * and whether a location tip applies, and the inner adapter turns each position into a TipFragment
 * for that type. A page-change callback rewires the next button's text and action for each page
 * type. Leaving the activity by any path records that the first run is over.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.Beacons
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.LocServices
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.offers.Offer

class TipsDialogActivity : MyNewsActivity() {
    /**
     * Starts at 3 and becomes 4 only when the location tip is added, which keeps it equal to
     * tips.size. For example, with AppMts enabled and location available, the list is welcome,
     * find teams, location, notifications, so the count is 4.
     */
    private var numTips: Int = 3
    private val tips: MutableList<TipFragment.TipType> = mutableListOf()

    // == Views ==
    private lateinit var tipsPager: ViewPager2
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button

    // == Class Variables ==
    private lateinit var pagerAdapter: FragmentStateAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithoutHeader(R.layout.activity_tips_dialog)
        setFinishOnTouchOutside(false);

        _hasAd = false

        if (AppMts.isEnabled()) {
            tips.add(TipFragment.TipType.MTS_WELCOME)
            tips.add(TipFragment.TipType.MTS_FIND_TEAMS)
            // The location tip needs location to be available plus either offers or beacon
            // support. It is inserted third so that the notifications tip is always the last page.
            if (LocServices.hasLocation(this) && (Offer.isEnabled() || Beacons.hasBeaconSupport(this))) {
                tips.add(TipFragment.TipType.LOCATION_SERVICES)
                numTips = 4
            }
            tips.add(TipFragment.TipType.MTS_NOTIFICATIONS)
        } else {
            tips.add(TipFragment.TipType.MN360_WELCOME)
            tips.add(TipFragment.TipType.MN360_SETTINGS)
            if (LocServices.hasLocation(this) && (Offer.isEnabled() || Beacons.hasBeaconSupport(this))) {
                tips.add(TipFragment.TipType.LOCATION_SERVICES)
                numTips = 4
            }
            tips.add(TipFragment.TipType.MN360_NOTIFICATIONS)
        }

        tipsPager = findViewById(R.id.tipsPager)
        skipButton = findViewById(R.id.skipButton)
        nextButton = findViewById(R.id.nextButton)

        pagerAdapter  = TipsPagerAdapter(this)
        tipsPager.adapter = pagerAdapter
        // The next button's listener is replaced on every selection, so exactly one action is
        // bound at a time. It is chosen by the tip type at that position rather than by the index.
        tipsPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val type: TipFragment.TipType = tips[position]
                when (type) {
                    TipFragment.TipType.MTS_WELCOME, TipFragment.TipType.MN360_WELCOME -> {
                        skipButton.visibility = View.GONE
                        nextButton.text = getString(R.string.next)
                        nextButton.setOnClickListener { tipsPager.currentItem += 1 }
                    }
                    TipFragment.TipType.MTS_FIND_TEAMS, TipFragment.TipType.MN360_SETTINGS -> {
                        skipButton.visibility = View.GONE
                        nextButton.text = getString(R.string.got_it)
                        nextButton.setOnClickListener { tipsPager.currentItem += 1 }
                    }
                    TipFragment.TipType.LOCATION_SERVICES -> {
                        skipButton.visibility = View.VISIBLE
                        nextButton.text = getString(R.string.EnableLocServ)
                        // The pager advances only through the callback passed to enableLoc, not
                        // right after the click.
                        nextButton.setOnClickListener { TakeoverActivity.enableLoc(this@TipsDialogActivity) { tipsPager.currentItem += 1 } }
                    }
                    TipFragment.TipType.MTS_NOTIFICATIONS, TipFragment.TipType.MN360_NOTIFICATIONS -> {
                        skipButton.visibility = View.VISIBLE
                        nextButton.text = getString(R.string.EnablePushNots)
                        // Finishes right after calling enableNote, since this is the last page.
                        nextButton.setOnClickListener { TakeoverActivity.enableNote(this@TipsDialogActivity); finish() }
                    }
                }
            }
        })

        val tabLayout: TabLayout = findViewById(R.id.tabLayout)
        TabLayoutMediator(tabLayout, tipsPager
        ) { _: TabLayout.Tab?, position: Int -> }.attach()
        // Treats the first child of the TabLayout as the strip holding the tab views. Disabling
        // each tab stops taps on the dots from jumping pages, while the mediator still moves the
        // indicator.
        val tabStrip = tabLayout.getChildAt(0) as ViewGroup
        for (i in 0 until tabStrip.childCount) {
            tabStrip.getChildAt(i).isEnabled = false
        }

        // On the last page, skip closes the walkthrough; otherwise it advances one page. With 4
        // tips, skip on item 3 finishes the activity.
        skipButton.setOnClickListener {
                if (this.tipsPager.currentItem == this.tips.size-1)
                    finish()
                else this.tipsPager.currentItem += 1
        }
    }

    override fun onBackPressed() {
        // super is never called, so on the first page back does nothing and cannot close the
        // dialog.
        if (tipsPager.currentItem > 0) tipsPager.currentItem -= 1
    }

    override fun getTrackingName(): GTracker = GTracker.for360(Tracking.Name360.TIPS)

    override fun onDestroy() {
        // Written whenever the activity is destroyed, whether by finish, skip or another path.
        prefs.edit().putBoolean("firstrun", false).apply()
        super.onDestroy()
    }

    private inner class TipsPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        /**
         * Each position maps directly to the tip type at the same index in tips.
         */
        override fun createFragment(position: Int): Fragment = TipFragment.newInstance(tips[position])
        override fun getItemCount() = this@TipsDialogActivity.numTips
    }
}
