/*
 * Draws one e-edition tile showing a publication's front page image, a title and a lock that is
 * hidden once the user has a subscription. On click it reports the publication id and latest
 * rundate to the listener. newInstance packs the title, publication id, rundate and size into
 * arguments, onCreate reads them back, and onViewCreated sizes the tile, loads the front page
 * image and wires the click. The subscription check runs both when the view is created and on
 * every resume.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.quavazo.mynews360.api.FrontPage
import com.quavazo.mynews360.databinding.FragmentEeditionBlockBinding
import com.quavazo.mynews360.logic.TopCrop
import com.quavazo.mynews360.logic.User

/**
 * Argument and saved-state keys for the publication id and its latest run date.
 */
private const val ARG_PUB_ID = "pub_id"
private const val ARG_PUB_LATEST_RUNDATE = "pub_latest_rundate"

/**
 * A simple [Fragment] subclass.
 * Use the [EEditionBlockFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class EEditionBlockFragment : HomeScreenFragment() {

    private var height: Int = 0
    private var width: Int = 0
    private var publicationId = ""
    private var title = ""
    private var pubLatestRundate = ""

    // This property is only valid between onCreateView and
    // onDetach.
    private var _binding: FragmentEeditionBlockBinding? = null
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            height = it.getInt(ARG_HEIGHT)
            width = it.getInt(ARG_WIDTH)
            title = it.getString(ARG_TITLE, "")
            // Saved state takes priority over arguments when it is present; a saved state without
            // the key gives an empty id rather than the argument value.
            publicationId = savedInstanceState?.getString(ARG_PUB_ID, "") ?: it.getString(ARG_PUB_ID)
            pubLatestRundate = it.getString(ARG_PUB_LATEST_RUNDATE, "")
        }
    }

    override fun onCreateView( inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle? ): View {
        _binding = FragmentEeditionBlockBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val params = LinearLayout.LayoutParams(width, height)
        view.layoutParams = params

        binding.blockTitle.text = title

        // The image URL is built from the publication id and its latest run date.
        Glide.with(this)
            .load(
                FrontPage.getUrl(
                    publicationId,
                    pubLatestRundate))
            .transform(TopCrop())
            .into(binding.image)

        // The lock is only ever hidden here, never shown, so it starts from the layout's
        // visibility.
        if (User.hasSubscription(publicationId)) {
            binding.lock.visibility = View.GONE
        }

        view.setOnClickListener {
            listener?.onEEditionBlockClicked(publicationId, pubLatestRundate)
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)

        // Saves the argument value rather than the field, so the restored id is the one
        // newInstance was given.
        savedInstanceState.putString(ARG_PUB_ID, arguments?.getString(ARG_PUB_ID))
    }

    override fun onResume() {
        super.onResume()

        // Rechecked on resume, so a subscription gained while the user was away removes the lock
        // when they return.
        if (User.hasSubscription(publicationId)) {
            binding.lock.visibility = View.GONE
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(title: String, pubId: String, pubLatestRundate: String, height: Int, width: Int) =
            EEditionBlockFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_PUB_ID, pubId)
                    putString(ARG_PUB_LATEST_RUNDATE, pubLatestRundate)
                    putInt(ARG_HEIGHT, height)
                    putInt(ARG_WIDTH, width)
                }
            }
    }
}
