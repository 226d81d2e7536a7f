/*
 * Base class for home screen block fragments: it holds a column count, an optional left margin and
 * a click listener. The argument keys below label the data a block receives. onAttach demands that
 * the host context implement OnBlockClickedListener and throws otherwise, and onDetach drops the
 * listener. setSize stores height and width in the existing arguments and does nothing when the
 * fragment has none.
 */
package com.quavazo.mynews360

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import com.quavazo.mynews360.logic.GTracker

const val ARG_ITEM_ID = "item_id"
const val ARG_BLOCK_TYPE = "type"
const val ARG_COUNT = "count"
const val ARG_IMAGE = "image"
const val ARG_TITLE = "title"
const val ARG_DATA = "data"
const val ARG_HEIGHT = "height"
const val ARG_WIDTH = "width"

/**
 * Base class for home screen block fragments.
 */
open class HomeScreenFragment : MyNewsFragment() {

    var numberOfColumns = 1
    var listener: OnBlockClickedListener? = null
    var setLeftMargin = false


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // setLeftMargin must be set before this callback. The cast expects the view's layout
        // params to be MarginLayoutParams and fails otherwise.
        if (setLeftMargin) {
            val params = view?.layoutParams as ViewGroup.MarginLayoutParams
            params.leftMargin = resources.getDimension(R.dimen.home_screen_block_spacing).toInt()
            view?.layoutParams = params
        }
        super.onActivityCreated(savedInstanceState)
    }

    fun setSize(height: Int, width: Int) {
        arguments?.putInt(ARG_HEIGHT, height)
        arguments?.putInt(ARG_WIDTH, width)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnBlockClickedListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnBlockClickedListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun getTrackingName(): GTracker {
        return GTracker.doNotUseThis("NoTracky!")
    }

    /**
     * Only onBlockClicked must be implemented; the other two callbacks default to empty bodies.
     */
    interface OnBlockClickedListener {
        fun onEEditionBlockClicked(pubId: String, pubLatestRundate: String){}
        fun onWeatherBlockClicked(goToForecastActivity: Boolean){}
        fun onBlockClicked(data: Bundle)
    }

}
