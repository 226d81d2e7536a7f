/*
 * Shows the child navigation items of one parent item as a grid of tappable blocks, two per row,
 * and opens the matching screen when a block is tapped. onCreate reads the parent id from the
 * launching intent and downloads each child's icon. It then builds one fragment per supported item
 * type into the shared blocks list. drawBlocks places every fragment in a single transaction, and
 * the click callbacks turn a block's extras Bundle back into a target activity plus launch extras.
 */
package com.quavazo.mynews360

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.LinearLayout

import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentTransaction

import com.quavazo.mynews360.api.NavItem
import com.quavazo.mynews360.databinding.ActivityListHeaderChildSelectBinding
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.App360
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.Device
import com.quavazo.mynews360.logic.Download
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Image
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.Utils

class ListHeaderChildSelectActivity : MyNewsActivity(), HomeScreenFragment.OnBlockClickedListener {
    private lateinit var binding: ActivityListHeaderChildSelectBinding
    /**
     * Width and height in pixels of every block, set in onCreate before any block is created,
     * because each factory reads it.
     */
    private var imageSize: Int = 0
    private var spacing = 4

    /**
     * Filled by the create*Block methods in nav-item order; drawBlocks reads it afterwards to lay
     * the blocks out in that order.
     */
    private val blocks = ArrayList<HomeScreenFragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityListHeaderChildSelectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // id of the parent nav item whose children are shown here
        var navItemId = intent.getLongExtra("com.quavazo.mynews360.ParentItemId", -1)

        // calculate spacing based on resources
        spacing = resources.getDimension(R.dimen.home_screen_block_spacing).toInt()


        // clean out the linear layout that holds our blocks
        binding.llBlocks.removeAllViews()

        // two blocks per row, minus the spacing between them
        imageSize = (Device.getScreenSize().width * 0.50f).toInt() - (spacing + Device.getDIPInt(2))
        // A missing parent id gives -1, which matches only items whose parentId is -1. Items whose
        // icon download returns null get no block at all, whatever their type.
        for (navItem in MyNewsApp.NavItems.filter { it.parentId == navItemId }) {
            val options = DownloadOptions.checkDisc()
            options.saveResponse()
            val bytes: ByteArray? = Download.stream(navItem.iconPath, options)
            if (bytes != null) {
                val scaled: Bitmap = Image.getScaledBitmap(bytes, imageSize, imageSize)
                createNavItemBlock(navItem, scaled)
            }
        }

        // draw blocks to screen
        drawBlocks()
    }

    /**
     * Only the icon for PHOTOS and VIDEOS blocks is used. Any other type, such as LIST_HEADER,
     * falls through every branch and adds nothing.
     */
    private fun createNavItemBlock(navItem: NavItem, backgroundImage: Bitmap) {
        if (navItem.type == NavItem.NavItemType.CATEGORY.type || navItem.type == NavItem.NavItemType.SUBCATEGORY.type) {
            createCategoryBlock(navItem)
        } else if (navItem.type == NavItem.NavItemType.PHOTOS.type) {
            createPhotosBlock(backgroundImage)
        } else if (navItem.type == NavItem.NavItemType.VIDEOS.type) {
            createVideosBlock(backgroundImage)
        } else if (navItem.type == NavItem.NavItemType.WEATHER.type) {
            createWeatherBlock()
        } else if (navItem.type == NavItem.NavItemType.PROMOTION.type) {
            createPerksBlock()
        } else if (navItem.type == NavItem.NavItemType.CUSTOM_LINK.type || navItem.type == NavItem.NavItemType.CUSTOM_PAGE.type) {
            createCustomBlock(navItem)
        }
    }

    private fun createCategoryBlock(navItem: NavItem) {
        val extras = Bundle()
        // The stored type is worked out again from hasParentId() rather than copied from
        // navItem.type, so a child item is sent as SUBCATEGORY.
        extras.putSerializable(
            "navItemType",
            if (navItem.hasParentId()) NavItem.NavItemType.SUBCATEGORY else NavItem.NavItemType.CATEGORY
        )
        var uncheckedCount = 0
        // The unread badge is counted only for a title equal to "breaking news", ignoring case.
        // Every other category shows 0.
        if (navItem.stories != null && navItem.title.equals("breaking news", ignoreCase = true)) {
            var readCount = 0
            for (story in navItem.stories) {
                for (currentStoryInfo in MyNewsApp.getListOfReadStories()) {
                    // Story ids are strings, so the numeric storyId is turned into a string before
                    // comparing.
                    if (story.id == currentStoryInfo.storyId.toString()) {
                        readCount++
                    }
                }
            }

            // For example, 10 stories with 3 ids found in the read list give a badge of 7.
            uncheckedCount = navItem.stories.size - readCount
        }
        extras.putLong("navItemId", navItem.id)
        extras.putString("navItemTitle", navItem.title)

        blocks.add(
            createGenericBlock(
                navItem.title,
                uncheckedCount,
                extras,
                BlockType.CATEGORY,
                navItem.id
            )
        )
    }

    private fun createPerksBlock() {
        val extras = Bundle()
        extras.putSerializable("navItemType", NavItem.NavItemType.PROMOTION)

        // Perks has no backing nav item, so the title is fixed and null is passed as the id.
        blocks.add(createGenericBlock("SUBSCRIBER PERKS", 0, extras, BlockType.PERKS, null))
    }

    private fun createWeatherBlock() {
        val block = WeatherBlock.newInstance(imageSize, imageSize)
        block.numberOfColumns = 2
        blocks.add(block)
    }

    private fun createGenericBlock(
        title: String,
        unreadCount: Int,
        data: Bundle,
        blockType: BlockType,
        storeNavItemId: Long?
    ): BlockFragment {
        val block: BlockFragment = BlockFragment.newInstance(
            title,
            imageSize,
            imageSize,
            unreadCount,
            data,
            blockType,
            storeNavItemId
        )
        // Two columns means the block shares its row with one other block in drawBlocks.
        block.numberOfColumns = 2
        return block
    }

    private fun createPhotosBlock(backgroundImage: Bitmap) {
        val extras = Bundle()
        extras.putSerializable("navItemType", NavItem.NavItemType.PHOTOS)

        val block =
            HomeScreenPhotoBlockFragment.newInstance(backgroundImage, imageSize, imageSize, extras)
        block.numberOfColumns = 2
        blocks.add(block)
    }

    private fun createVideosBlock(backgroundImage: Bitmap) {
        val extras = Bundle()
        extras.putSerializable("navItemType", NavItem.NavItemType.VIDEOS)

        val block =
            VideoBlockFragment.newInstance(backgroundImage, imageSize, imageSize, extras)
        block.numberOfColumns = 2
        blocks.add(block)
    }

    private fun createCustomBlock(navItem: NavItem) {
        val extras = Bundle()
        // valueOf needs navItem.type to be exactly the name of an enum constant. Only CUSTOM_LINK
        // and CUSTOM_PAGE reach this point.
        extras.putSerializable("navItemType", NavItem.NavItemType.valueOf(navItem.type))
        // onBlockClicked reads this link back either as a full URL or as a path joined onto the
        // app base URL.
        extras.putString("navItemLink", navItem.link)

        blocks.add(
            createGenericBlock(
                navItem.title,
                0,
                extras,
                BlockType.CUSTOM,
                navItem.id
            )
        )
    }

    /**
     * For example, blocks A, B and C put A and B in the first row. After B a new row is started,
     * so C goes in the second row. A block with numberOfColumns 1 always closes its row straight
     * away.
     */
    private fun drawBlocks() {
        var itemsInRow = 0

        var row = createRow()

        val manager = getSupportFragmentManager()
        val transaction: FragmentTransaction = manager.beginTransaction()

        for (block in blocks) {
            if (block is WeatherBlock) {
                // The tag lets this weather fragment be found again through the fragment manager.
                transaction.add(row.id, block, "weatherBlock")
            } else {
                transaction.add(row.id, block)
            }

            itemsInRow++
            if (block.numberOfColumns == 1 || itemsInRow == 2) {
                itemsInRow = 0
                row = createRow()
            }
        }

        // When the state is already saved, the transaction is dropped, so no blocks are shown. The
        // empty rows stay in the layout.
        if (!manager.isStateSaved()) {
            transaction.commit()
        }
    }

    fun createRow(): LinearLayout {
        val row = LinearLayout(this)

        // Each row needs its own view id, because transaction.add uses that id as the fragment's
        // container.
        row.setId(ViewCompat.generateViewId())

        row.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        row.setOrientation(LinearLayout.HORIZONTAL)

        // These are the same params object set just above, so adding the top margin here still
        // affects the row.
        val layoutParams: LinearLayout.LayoutParams =
            row.getLayoutParams() as LinearLayout.LayoutParams
        layoutParams.setMargins(0, spacing, 0, 0)
        binding.llBlocks.addView(row)

        return row
    }

    override fun getTrackingName(): GTracker =
        GTracker.for360(Tracking.Name360.LIST_HEADER_CHILD_SELECT)

    override fun onBlockClicked(data: Bundle) {
        // Despite its name this is a Bundle of extras for the next activity, not an Intent.
        val intent = Bundle()

        // The cast relies on every block's extras holding a NavItemType under "navItemType", as
        // each create*Block method puts one there.
        val type: NavItem.NavItemType = data.getSerializable("navItemType") as NavItem.NavItemType
        var c: Class<*>? = null
        when (type) {
            NavItem.NavItemType.CATEGORY, NavItem.NavItemType.SUBCATEGORY -> {
                c = CategoryBlockActivity::class.java

                intent.putLong(
                    "com.quavazo.mynews360.ParentItemId",
                    data.getLong("navItemId")
                )

                GTracker.for360(Tracking.Name360.CATEGORY, data.getString("navItemTitle")).addTo(
                    intent
                )
            }

            // Nested list headers open another instance of this activity with the tapped item as
            // the new parent.
            NavItem.NavItemType.LIST_HEADER -> {
                c = ListHeaderChildSelectActivity::class.java
                intent.putLong(
                    "com.quavazo.mynews360.ParentItemId",
                    data.getLong("navItemId")
                )
            }

            // WEATHER, and any type not listed, leaves c null and the extras empty before the
            // launch below.
            NavItem.NavItemType.WEATHER -> {}
            NavItem.NavItemType.CUSTOM_PAGE -> {
                c = WebViewActivity::class.java

                // Custom pages hold a relative link, which is joined onto the base URL of
                // whichever app mode AppMts reports as enabled.
                intent.putString(
                    "com.quavazo.mynews360.WebViewUrl", Utils.combinePaths(
                        false,
                        if (AppMts.isEnabled()) AppMts.getUrlFormatted() else App360.getUrlFormatted(),
                        data.getString(
                            "navItemLink"
                        )
                    )
                )
            }

            NavItem.NavItemType.CUSTOM_LINK -> {
                c = WebViewActivity::class.java

                intent.putString(
                    "com.quavazo.mynews360.WebViewUrl",
                    data.getString("navItemLink")
                )
            }

            NavItem.NavItemType.PROMOTION -> {
                c = OffersActivity::class.java
            }

            NavItem.NavItemType.PHOTOS -> {
                c = PhotosBlockActivity::class.java
            }

            NavItem.NavItemType.VIDEOS -> {
                c = VideoActivity::class.java
            }

            else -> {}
        }

        // Uses the same extras keys that this activity and the target activities read, such as
        // ParentItemId.
        ActivityLauncher.launchWithBackstack(this, c, intent)
    }

    override fun onWeatherBlockClicked(goToForecastActivity: Boolean) {
        // Only a true flag opens the forecast screen. A false one does nothing.
        if (goToForecastActivity) {
            ActivityLauncher.launchWithBackstack(this, ForcastActivity::class.java)
        }
    }
}
