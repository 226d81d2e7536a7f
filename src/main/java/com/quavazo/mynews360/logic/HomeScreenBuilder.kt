/*
 * Builds the home screen as a grid of fragment blocks for publications, publication overviews,
 * navigation items and puzzles, placed in horizontal rows of one or two blocks. inflate must run
 * first: it creates the main view and derives the half and full block sizes from the screen width,
 * and later steps dereference that view with !!. layoutBlocks rebuilds the blocks list in a fixed
 * order, widens a trailing lone block, then drawBlocks swaps the previously committed fragments
 * for the new ones in one transaction. _redrawReady stays false until a draw finishes, so redraw
 * does nothing before the first layout. onResume starts a background update through a closure that
 * receives this builder.
 */
package com.quavazo.mynews360.logic

import android.graphics.Bitmap
import android.os.Bundle
import android.util.LongSparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.quavazo.mynews360.BlockFragment
import com.quavazo.mynews360.BlockType
import com.quavazo.mynews360.EEditionBlockFragment
import com.quavazo.mynews360.HomeScreenFragment
import com.quavazo.mynews360.HomeScreenPhotoBlockFragment
import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.OverviewBlock_LargeImage
import com.quavazo.mynews360.OverviewBlock_SmallImages
import com.quavazo.mynews360.R
import com.quavazo.mynews360.VideoBlockFragment
import com.quavazo.mynews360.WeatherBlock
import com.quavazo.mynews360.api.NavItem
import com.quavazo.mynews360.api.Publication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds per-screen layout state, so one instance serves one inflated home view and its fragments
 * are owned by the activity's support fragment manager.
 */
class HomeScreenBuilder(internal val _context: FragmentActivity) {

    private val TAG = ":HomeScreenBuilder:"

    /**
     * Set only by inflate; drawBlocks finds the block container inside it and throws if inflate
     * has not run.
     */
    private var _mainView: View? = null
    private var _blockHolder: ViewGroup? = null
    /**
     * Becomes true only at the end of drawBlocks and is reset at its start, so redraw returns
     * false until a draw has completed.
     */
    private var _redrawReady = false
    private var _homeScreenSpacing = 0

    /**
     * Both sizes are 0 until inflate computes them, so blocks created earlier would be zero-sized.
     */
    private var halfBlockSize = 0
    private var fullBlockSize = 0

    /**
     * Maps nav item id to custom image bytes; whether an entry exists decides if subcategory,
     * custom and list header items are shown.
     */
    private var _customNavImages = LongSparseArray<ByteArray>()
    /**
     * This class only appends to it, once per publication on every successful redraw, so repeated
     * redraws add the same keys again.
     */
    internal val _rundates: ArrayList<String> = ArrayList()
    /**
     * Rebuilt from scratch by each layoutBlocks call; its order is the on-screen order.
     */
    private val blocks = ArrayList<HomeScreenFragment>()
    /**
     * Fragments from the last committed transaction, removed in the next transaction before the
     * new blocks are added.
     */
    private val drawnBlocks = ArrayList<HomeScreenFragment>()

    // Set this to false if we need to prevent weather block from showing
    private var showWeatherBlock = true

    fun onResume() {
        // When we come back to this activity, we need to update it.
        updateHomeScreen(false)
    }

    private fun updateHomeScreen(weatherOnly: Boolean) {
        // Runs on the IO dispatcher within the activity's lifecycle scope, so the work is
        // cancelled when the activity is destroyed.
        _context.lifecycleScope.launch(Dispatchers.IO, block = HomeScreenBuilderUpdateHomeScreenClosure(weatherOnly, this))
    }

    /**
     * Returns true only when a layout actually ran, letting callers tell whether the screen was
     * rebuilt.
     */
    fun redraw(): Boolean {
        if (!_redrawReady) return false

        layoutBlocks()

        // Record the run dates of the latest publications
        val publications = MyNewsApp.getPublisher(true).latestPublications
        if (publications != null) {
            for (pub in publications) {
                // Concatenates the publication id and its latest run date into a single key.
                _rundates.add(pub.id + pub.latestRundate)
            }
        }

        return true
    }

    fun inflate(images: LongSparseArray<ByteArray>): View? {
        val inflater = _context.layoutInflater
        _mainView = inflater.inflate(R.layout.publication_builder, null, false)
        _homeScreenSpacing = _context.resources.getDimension(R.dimen.home_screen_block_spacing).toInt()
        // Two half blocks plus one spacing fill the width; for example a width of 1080, spacing 16
        // and getDIPInt(2) returning 6 gives 540 - 22 = 518, and fullBlockSize becomes 518 * 2 +
        // 16 = 1052.
        halfBlockSize = (Device.getScreenSize().width * 0.5f).toInt() - (_homeScreenSpacing + Device.getDIPInt(2))
        fullBlockSize = halfBlockSize * 2 + _homeScreenSpacing
        // Images are read later by id when validating and building nav item blocks, so they must
        // be supplied before layoutBlocks.
        _customNavImages = images
        return _mainView
    }

    /**
     * Maps the title through the app-specific title table, then lowercases it and turns spaces
     * into underscores to find a bundled drawable, so "Local News" looks up "local_news"; returns
     * null when no drawable exists or decoding fails, and a null title throws at the !!.
     */
    private fun getCategoryBitmap(catName: String?): Bitmap? {
        var newCatName = catName
        if (MyNewsApp.hmAppSpecificNaveItemTitles != null) {
            if (MyNewsApp.hmAppSpecificNaveItemTitles.containsKey(newCatName!!.lowercase())) {
                newCatName = MyNewsApp.hmAppSpecificNaveItemTitles[newCatName.lowercase()]
            }
        }
        val resourceValue = newCatName!!.lowercase().replace(" ", "_")
        val drawableId = Utils.getDrawableId(resourceValue)
        if (drawableId > -1) {
            try {
                // Decodes a square half the screen width wide, matching roughly the half block
                // size.
                val dem = (Device.getScreenSize().width / 2.0f).toInt()
                return Image.getScaledBitmap(_context.resources, drawableId, dem, dem)
            } catch (oom: OutOfMemoryError) {
                Utils.log_e(TAG, "OOM: " + oom.message, false)
            } catch (ex: Exception) {
                Utils.log_e(TAG, "Ex: " + ex.message, ex, false)
            }
        }
        return null
    }

    /**
     * Places our fragments into a container.  Depending on the type of layout selected, rows
     * contain one or two items.
     */
    internal fun layoutBlocks() {
        // Clearing first keeps blocks from a previous layout from being drawn twice.
        blocks.clear()

        // Defaults to 0, which matches no PublicationBlockStyle value, so an unset setting falls
        // through to all half-size publication blocks.
        val blockStyle: Int
        if (Device.isTablet()) {
            blockStyle = PortalSettings.getUnsortedInt(PortalSettings.UnsortedPortalSetting.EEDITION_BLOCKS_STYLE_TABLET.value, 0)
        } else {
            blockStyle = PortalSettings.getUnsortedInt(PortalSettings.UnsortedPortalSetting.EEDITION_BLOCKS_STYLE_PHONE.value, 0)
        }

        // Publications come first, then overview blocks, then nav items, then puzzles; this call
        // order is the display order.
        createPublicationBlocks(blockStyle)
        createPublicationOverviewBlocks()

        // Now list the blocks from the API, let's see if each one is valid for viewing
        for (item in MyNewsApp.NavItems) {
            if (isValidHomeScreenItem(item)) {
                createNavItemBlock(item)
            }
        }

        // The puzzles block is a special block, we want it at the at the bottom
        if (shouldDrawPuzzlesBlock()) {
            createPuzzleBlock()
        }

        // In first-large style the first publication fills a row alone, so with 2-column blocks
        // after it an even total leaves one block alone at the end, e.g. 1 large + 3 small = 4
        // blocks puts the third small block in its own row; the check is skipped when the last
        // block is a publication block.
        val weHaveAnOddNumberOfLargeBlocks = blockStyle == PublicationBlockStyle.FIRST_LARGE_BLOCK.settingValue && blocks.last() !is EEditionBlockFragment && blocks.size % 2 == 0
        // In other styles blocks pair off two per row, so an odd count such as 5 leaves the fifth
        // alone.
        val weHaveAnOddNumberOfSmallBlocks = blockStyle != PublicationBlockStyle.FIRST_LARGE_BLOCK.settingValue && blocks.size % 2 != 0

        if (weHaveAnOddNumberOfLargeBlocks || weHaveAnOddNumberOfSmallBlocks) {
            val thisBlock = blocks[blocks.size - 1]
            // The second argument equals fullBlockSize (1052 in the example above) while the first
            // stays half size, so the lone block takes a full dimension instead of leaving a gap.
            thisBlock.setSize(halfBlockSize, halfBlockSize * 2 + _homeScreenSpacing)
        }

        drawBlocks()
    }

    /**
     * The counter i marks the first publication so that only it becomes large in FIRST_LARGE_BLOCK
     * style; a null publication list adds nothing.
     */
    private fun createPublicationBlocks(blockStyle: Int) {
        val publications = MyNewsApp.getPublisher(true).latestPublications
        var i = 0
        for (pub in publications ?: emptyList<Publication>()) {
            // Get the block sizes for this block, based on the column number user has selected
            val blockWidth: Int
            val blockHeight: Int
            // colNum 1 makes drawBlocks end the row right after this block; 2 lets a second block
            // share the row.
            var colNum = 2
            if (blockStyle == PublicationBlockStyle.ALL_SMALL_BLOCKS.settingValue) {
                blockWidth = halfBlockSize
                blockHeight = halfBlockSize
            } else if (blockStyle == PublicationBlockStyle.FIRST_LARGE_BLOCK.settingValue) {
                if (i == 0) {
                    blockWidth = fullBlockSize
                    blockHeight = fullBlockSize
                    colNum = 1
                } else {
                    blockWidth = halfBlockSize
                    blockHeight = halfBlockSize
                }
            } else if (blockStyle == PublicationBlockStyle.ALL_LARGE_BLOCKS.settingValue) {
                blockWidth = fullBlockSize
                blockHeight = fullBlockSize
                colNum = 1
            } else if (blockStyle == PublicationBlockStyle.LEGACY.settingValue) {
                blockWidth = fullBlockSize
                // Legacy blocks span nearly the whole screen height, minus one spacing above and
                // below.
                blockHeight = Device.getScreenSize().height - _homeScreenSpacing * 2
                colNum = 1
            } else {
                blockWidth = halfBlockSize
                blockHeight = halfBlockSize
            }

            // Create the block and set how many columns of its row it takes
            val block = EEditionBlockFragment.newInstance(pub.name, pub.id, pub.latestRundate, blockHeight, blockWidth)
            block.numberOfColumns = colNum

            blocks.add(block)
            i++
        }
    }

    /**
     * Adds one overview block per publication that has sections, after the publication blocks; the
     * default NONE setting and any unknown style value add nothing.
     */
    private fun createPublicationOverviewBlocks() {
        var blockStyle: Int
        if (Device.isTablet()) {
            blockStyle = PortalSettings.getUnsortedInt(PortalSettings.UnsortedPortalSetting.OVERVIEW_BLOCKS_STYLE_TABLET.value, OverviewBlockStyle.NONE.settingValue)
        } else {
            blockStyle = PortalSettings.getUnsortedInt(PortalSettings.UnsortedPortalSetting.OVERVIEW_BLOCKS_STYLE_PHONE.value, OverviewBlockStyle.NONE.settingValue)
        }

        if (blockStyle != OverviewBlockStyle.NONE.settingValue) {
            val publications = MyNewsApp.getPublisher(true).latestPublications
            for (pub in publications ?: emptyList<Publication>()) {
                // Only publications that have sections get an overview block.
                if (pub.sections != null && pub.sections.size != 0) {
                    // Small-block styles use the half size and two columns so two overviews can
                    // share a row; large styles use the full size and one column.
                    if (blockStyle == OverviewBlockStyle.LARGE_IMAGE_SMALL_BLOCK.settingValue) {
                        val block = OverviewBlock_LargeImage.newInstance(halfBlockSize, pub.id)
                        block.numberOfColumns = 2
                        blocks.add(block)
                    } else if (blockStyle == OverviewBlockStyle.LARGE_IMAGE_LARGE_BLOCK.settingValue) {
                        val block = OverviewBlock_LargeImage.newInstance(fullBlockSize, pub.id)
                        block.numberOfColumns = 1
                        blocks.add(block)
                    } else if (blockStyle == OverviewBlockStyle.SMALL_IMAGE_SMALL_BLOCK.settingValue) {
                        val block = OverviewBlock_SmallImages.newInstance(halfBlockSize, pub.id, 2)
                        block.numberOfColumns = 2
                        blocks.add(block)
                    } else if (blockStyle == OverviewBlockStyle.SMALL_IMAGE_LARGE_BLOCK.settingValue) {
                        val block = OverviewBlock_SmallImages.newInstance(fullBlockSize, pub.id, 1)
                        block.numberOfColumns = 1
                        blocks.add(block)
                    }
                }
            }
        }
    }

    /**
     * Decides per nav item whether it gets a block; children of a list header are always rejected
     * first, and each lookup scans all NavItems, so the cost grows with the square of the item
     * count.
     */
    private fun isValidHomeScreenItem(item: NavItem): Boolean {
        if (item.hasParentId()) {
            // Find the parent, if it is a list header skip it
            for (parentItem in MyNewsApp.NavItems) {
                if (parentItem.id == item.parentId && parentItem.type == NavItem.NavItemType.LIST_HEADER.type) {
                    return false
                }
            }
        }

        // Categories must have a title and no parent, subcategories need a title and a custom
        // image, and custom links or pages need only the image.
        return if (item.type == NavItem.NavItemType.CATEGORY.type) {
            // It's a category. The title needs to exist
            !(item.title.isEmpty() || item.hasParentId())
        } else if (item.type == NavItem.NavItemType.SUBCATEGORY.type) {
            // Subcategories need a title and a custom image
            !(item.title.isEmpty() || _customNavImages[item.id] == null)
        } else if (item.type == NavItem.NavItemType.PHOTOS.type || item.type == NavItem.NavItemType.VIDEOS.type) {
            // Photos and videos
            true
        } else if (item.type == NavItem.NavItemType.PROMOTION.type) {
            // Promotion block
            shouldDrawPerksBlock()
        } else if (item.type == NavItem.NavItemType.WEATHER.type) {
            // Weather block
            shouldDrawWeatherBlock()
        } else if (item.type == NavItem.NavItemType.CUSTOM_LINK.type || item.type == NavItem.NavItemType.CUSTOM_PAGE.type) {
            // Custom links
            _customNavImages[item.id] != null
        } else if (item.type == NavItem.NavItemType.LIST_HEADER.type) {
            // List headers
            shouldDrawListHeaderBlock(item)
        } else {
            // Other types aren't shown.
            false
        }
    }

    private fun shouldDrawPerksBlock(): Boolean {
        // Only signed-in users see the perks block
        return User.isSignedIn()
    }

    /**
     * Requires both a non-empty stored zip code and the showWeatherBlock flag.
     */
    private fun shouldDrawWeatherBlock(): Boolean {
        // Check that we have a user defined zip code, and that we are showing the weather block
        val zip = PortalSettings.getZipCode()

        return zip.isNotEmpty() && showWeatherBlock
    }

    private fun shouldDrawPuzzlesBlock(): Boolean {
        // Check whether the app config enables puzzles
        return AppConfig.getInstance(_context).showPuzzles
    }

    /**
     * A header is shown only if it has its own custom image and at least one direct child also has
     * one.
     */
    private fun shouldDrawListHeaderBlock(item: NavItem): Boolean {
        // The header needs a custom image and at least one child with a custom image
        if (_customNavImages[item.id] != null) {
            // Go through all the items, and see what has our id as a parent
            for (childItem in MyNewsApp.NavItems) {
                if (childItem.parentId == item.id && _customNavImages[childItem.id] != null) {
                    // We have a child that has a picture, show this header.
                    return true
                }
            }
        }
        return false
    }

    /**
     * Item types not listed here add no block; isValidHomeScreenItem has already filtered to these
     * types.
     */
    private fun createNavItemBlock(item: NavItem) {
        if (item.type == NavItem.NavItemType.CATEGORY.type || item.type == NavItem.NavItemType.SUBCATEGORY.type) {
            createCategoryBlock(item)
        } else if (item.type == NavItem.NavItemType.PHOTOS.type) {
            createPhotosBlock(item)
        } else if (item.type == NavItem.NavItemType.VIDEOS.type) {
            createVideosBlock(item)
        } else if (item.type == NavItem.NavItemType.WEATHER.type) {
            createWeatherBlock()
        } else if (item.type == NavItem.NavItemType.PROMOTION.type) {
            createPerksBlock()
        } else if (item.type == NavItem.NavItemType.CUSTOM_LINK.type || item.type == NavItem.NavItemType.CUSTOM_PAGE.type) {
            createCustomBlock(item)
        } else if (item.type == NavItem.NavItemType.LIST_HEADER.type) {
            createListHeaderBlock(item)
        }
    }

    /**
     * The bundle records SUBCATEGORY when the item has a parent, otherwise CATEGORY, together with
     * its id and title.
     */
    private fun createCategoryBlock(item: NavItem) {
        val data = Bundle()
        data.putSerializable("navItemType", if (item.hasParentId()) NavItem.NavItemType.SUBCATEGORY else NavItem.NavItemType.CATEGORY)

        // Get the unread article count
        var articleCount = 0
        // Only an item titled "breaking news" (any case) gets an unread count: matches against the
        // read list are counted and subtracted, so 10 stories with 3 read give 7; other categories
        // pass 0.
        if (item.stories != null && item.title.equals("breaking news", ignoreCase = true)) {
            for (article in item.stories) {
                val articles = MyNewsApp.getListOfReadStories()
                for (i in articles.indices) {
                    val readArticle = articles[i]
                    // The story id is compared as a string, so the read entry's numeric id is
                    // converted before matching.
                    if (article.id == readArticle.storyId.toString()) {
                        articleCount++
                    }
                }
            }
            articleCount = item.stories.size - articleCount
        }

        data.putLong("navItemId", item.id)
        data.putString("navItemTitle", item.title)

        blocks.add(createGenericBlock(item.title, articleCount, data, BlockType.CATEGORY, item.id))
    }

    /**
     * Created after all nav items, so the puzzles block is always last in the list.
     */
    private fun createPuzzleBlock() {
        val data = Bundle()
        data.putString("blockType", "Puzzle")

        blocks.add(createGenericBlock("Puzzles", 0, data, BlockType.PUZZLE, null))
    }

    private fun createPerksBlock() {
        val data = Bundle()
        data.putSerializable("navItemType", NavItem.NavItemType.PROMOTION)

        blocks.add(createGenericBlock("SUBSCRIBER PERKS", 0, data, BlockType.PERKS, null))
    }

    private fun createWeatherBlock() {
        val block = WeatherBlock.newInstance(halfBlockSize, halfBlockSize)
        block.numberOfColumns = 2
        blocks.add(block)
    }

    /**
     * Every generic block is a half-size square taking two columns, so two can share a row.
     */
    private fun createGenericBlock(title: String, articleCount: Int, data: Bundle, type: BlockType, navItemId: Long?): BlockFragment {
        val block = BlockFragment.newInstance(title, halfBlockSize, halfBlockSize, articleCount, data, type, navItemId)
        block.numberOfColumns = 2

        return block
    }

    /**
     * Prefers the item's custom image scaled to a half block; otherwise falls back to the bundled
     * drawable chosen by title, which may be null.
     */
    private fun createPhotosBlock(item: NavItem) {
        val data = Bundle()
        data.putSerializable("navItemType", NavItem.NavItemType.PHOTOS)

        val imgBytes = _customNavImages[item.id]
        var img: Bitmap? = null
        if (imgBytes != null) {
            img = Image.getScaledBitmap(imgBytes, halfBlockSize, halfBlockSize)
        } else {
            img = getCategoryBitmap(item.title)
        }

        val block = HomeScreenPhotoBlockFragment.newInstance(img, halfBlockSize, halfBlockSize, data)
        block.numberOfColumns = 2
        blocks.add(block)
    }

    /**
     * Same image choice as the photos block, but builds a video block.
     */
    private fun createVideosBlock(item: NavItem) {
        val data = Bundle()
        data.putSerializable("navItemType", NavItem.NavItemType.VIDEOS)

        val imgBytes = _customNavImages[item.id]
        var img: Bitmap? = null
        if (imgBytes != null) {
            img = Image.getScaledBitmap(imgBytes, halfBlockSize, halfBlockSize)
        } else {
            img = getCategoryBitmap(item.title)
        }

        val block = VideoBlockFragment.newInstance(img, halfBlockSize, halfBlockSize, data)
        block.numberOfColumns = 2
        blocks.add(block)
    }

    /**
     * NavItemType.valueOf needs item.type to be an exact enum constant name; any other value
     * throws IllegalArgumentException.
     */
    private fun createCustomBlock(item: NavItem) {
        val data = Bundle()
        data.putSerializable("navItemType", NavItem.NavItemType.valueOf(item.type))

        val imgBytes = _customNavImages[item.id]

        data.putString("navItemLink", item.link)

        blocks.add(createGenericBlock(item.title, 0, data, BlockType.CUSTOM, item.id))
    }

    /**
     * The nav item id travels in the bundle only; the block itself is created with a null
     * navItemId.
     */
    private fun createListHeaderBlock(item: NavItem) {
        val data = Bundle()
        data.putSerializable("navItemType", NavItem.NavItemType.LIST_HEADER)
        data.putLong("navItemId", item.id)

        blocks.add(createGenericBlock(item.title, 0, data, BlockType.LIST_HEADER, null))
    }

    /**
     * Looks up the container each time and removes all rows, then places every block into fresh
     * rows within one transaction that also removes the fragments committed last time.
     */
    private fun drawBlocks() {
        // Clear the block holder and rebuild its rows every time there is an update.
        _blockHolder = _mainView!!.findViewById<View>(R.id.homeBlocks) as ViewGroup
        _blockHolder?.removeAllViews()

        _redrawReady = false

        var blockNumberInRow = 0
        var currentRow = createRow()

        val fm = _context.supportFragmentManager
        val trans = fm.beginTransaction()

        for (old in drawnBlocks) {
            trans.remove(old)
        }

        for (fragment in blocks) {
            // The second block of a row gets a left margin to leave the spacing between the two.
            if (blockNumberInRow == 1) fragment.setLeftMargin = true

            if (fragment is WeatherBlock) {
                // The weather fragment is added with a fixed tag so it can be found by tag later.
                trans.add(currentRow.id, fragment, "weatherBlock")
            } else {
                trans.add(currentRow.id, fragment)
            }
            blockNumberInRow++

            if (fragment.numberOfColumns == 1 || blockNumberInRow == 2) {
                blockNumberInRow = 0
                currentRow = createRow()
            }
        }

        // Committing after the state is saved would throw; when skipped, drawnBlocks keeps the old
        // list so those fragments are removed on the next successful draw, although the rows were
        // already cleared.
        if (!fm.isStateSaved) {
            trans.commit()
            drawnBlocks.clear()
            drawnBlocks.addAll(blocks)
        }

        _redrawReady = true
    }

    /**
     * Each row needs a generated id because fragments are added by container id; the row is
     * attached to the holder at once and offset from the row above by the spacing.
     */
    private fun createRow(): LinearLayout {
        val row = LinearLayout(_context)
        row.id = ViewCompat.generateViewId()
        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        row.orientation = LinearLayout.HORIZONTAL
        val rowLayoutParams = row.layoutParams as LinearLayout.LayoutParams
        rowLayoutParams.setMargins(0, _homeScreenSpacing, 0, 0)

        _blockHolder?.addView(row)

        return row
    }

    /**
     * Block sizing for publications
     */
    private enum class PublicationBlockStyle(val settingValue: Int) {
        /**
         * Numbers are the stored portal setting values compared in createPublicationBlocks; 0
         * matches none of them.
         */
        ALL_SMALL_BLOCKS(1), FIRST_LARGE_BLOCK(2), ALL_LARGE_BLOCKS(3), LEGACY(4)
    }

    /**
     * Block sizing for publications overview
     */
    private enum class OverviewBlockStyle(val settingValue: Int) {
        /**
         * NONE (0) is also the default used when no overview setting is stored, which disables
         * overview blocks.
         */
        NONE(0), LARGE_IMAGE_SMALL_BLOCK(1), LARGE_IMAGE_LARGE_BLOCK(2), SMALL_IMAGE_SMALL_BLOCK(3), SMALL_IMAGE_LARGE_BLOCK(4)
    }
}
