/*
 * Draws one home screen tile from its factory arguments: a title, an optional count badge, a fixed
 * size and an image, and it passes its data bundle to the listener on click. newInstance packs the
 * values into arguments, onCreate reads them back, onCreateView inflates the binding, and
 * onViewCreated sizes the tile, picks the image and wires the click. The image comes from a sport
 * drawable, a nav item's icon path or a drawable named after the title, depending on the block
 * type and item id.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.quavazo.mynews360.databinding.FragmentBlockBinding
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.mtsapi.Sport

import java.util.Locale

/**
 * A simple [Fragment] subclass.
 * Use the [BlockFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class BlockFragment() : HomeScreenFragment() {

    /**
     * An opaque bundle handed unchanged to onBlockClicked; it must be non-null by the time the
     * tile is tapped, because the click handler uses data!!.
     */
    private var data: Bundle? = null
    private var count: Int = 0
    private var height: Int = 0
    private var width: Int = 0
    private var title: String = ""
    private var blockType = BlockType.CATEGORY
    /**
     * A value of -1 means there is no linked sport or nav item, so the title-based image is used.
     */
    private var itemId = -1L

    // This property is only valid between onCreateView and
    // onDetach.
    private var _binding: FragmentBlockBinding? = null
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            data = it.getBundle(ARG_DATA)
            count = it.getInt(ARG_COUNT)
            height = it.getInt(ARG_HEIGHT)
            width = it.getInt(ARG_WIDTH)
            title = it.getString(ARG_TITLE, "")
            // The cast throws if the arguments hold no block type.
            blockType = it.getSerializable(ARG_BLOCK_TYPE) as BlockType
            itemId = it.getLong(ARG_ITEM_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentBlockBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A zero or negative count leaves the counter at its layout visibility.
        if (count > 0) {
            binding.counter.text = "$count"
            binding.counter.visibility = View.VISIBLE
        }

        val params = LinearLayout.LayoutParams(width, height)
        // Inside SportsSelectViewActivity, tiles share width by weight and get spacing on their
        // right and bottom edges.
        if (activity is SportsSelectViewActivity) {
            params.weight = 0.5f
            params.rightMargin = resources.getDimension(R.dimen.home_screen_block_spacing).toInt()
            params.bottomMargin = resources.getDimension(R.dimen.home_screen_block_spacing).toInt()
        }

        view.layoutParams = params

        binding.blockTitle.text = title

        // Handle image setting.
        if (itemId > -1) {
            if (blockType == BlockType.SPORT) {
                // A sport id that is not in the list gives -1, which falls back to the generic
                // sport drawable.
                val sport = Sport.getSportsList().firstOrNull { it.sportId == itemId }

                val drawableId: Int = if (sport != null) {
                    // For example, an internal name of "Ice Hockey" becomes "sport_ice_hockey".
                    val imageFileName =
                        "sport_${sport.internalName.lowercase(Locale.getDefault()).replace(" ", "_")}"

                    Utils.getDrawableId(imageFileName)
                } else {
                    -1
                }

                Glide.with(this)
                    .load(if (drawableId > -1) drawableId else Utils.getDrawableId("sport_generic"))
                    .into(binding.image)
            } else {
                // first throws if no nav item has this id, so a non-sport itemId above -1 must
                // match one.
                val navItem = MyNewsApp.NavItems.first {
                    it.id == itemId
                }

                val imagePath = navItem.getIconPath()

                if (!imagePath.isNullOrBlank()) {
                    Glide.with(this)
                        .load(imagePath)
                        .into(binding.image)
                } else {
                    loadGenericCategoryImage()
                }
            }
        }
        else {
            loadGenericCategoryImage()
        }

        view.setOnClickListener {
            listener?.onBlockClicked(data!!)
        }
    }

    /**
     * Builds a drawable name from the title, or from its app-specific override keyed by the
     * lowercased title; for example, "Local News" becomes "local_news".
     */
    private fun loadGenericCategoryImage() {
        var resolvedTitle: String? = title

        // Check if the title is overridden by an app-specific title.
        if (MyNewsApp.hmAppSpecificNaveItemTitles != null) {
            if (MyNewsApp.hmAppSpecificNaveItemTitles
                    .containsKey(title.lowercase(Locale.getDefault()))) {
                resolvedTitle =
                    MyNewsApp.hmAppSpecificNaveItemTitles[title.lowercase(Locale.getDefault())]
            }
        }

        // Skips loading when the fragment has no view yet.
        if (view != null) {
            Glide.with(this)
                .load(Utils.getDrawableId(
                    resolvedTitle?.lowercase(Locale.getDefault())?.replace(" ", "_")))
                .into(binding.image)
        }
    }

    override fun getTrackingName(): GTracker {
        return GTracker.doNotUseThis("NoTracky!")
    }

    companion object {

        @JvmStatic
        fun newInstance(
            title: String,
            height: Int,
            width: Int,
            count: Int,
            data: Bundle?,
            type: BlockType,
            itemId: Long?
        ) =
            BlockFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putInt(ARG_HEIGHT, height)
                    putInt(ARG_WIDTH, width)
                    putInt(ARG_COUNT, count)
                    putBundle(ARG_DATA, data)
                    putSerializable(ARG_BLOCK_TYPE, type)
                    // A null itemId is stored as -1, which leads onViewCreated to the title-based
                    // image.
                    putLong(ARG_ITEM_ID, itemId ?: -1L)
                }
            }
    }
}
