/*
 * Shows one usage tip, chosen by a TipType passed in the fragment arguments. newInstance stores
 * the enum as a Serializable in the arguments, and onCreate reads it back into type. onCreateView
 * inflates the binding, then onViewCreated picks the matching illustration and accessibility
 * description. If no arguments bundle is present, the image is left empty and a generic
 * description is used.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.quavazo.mynews360.databinding.FragmentTipBinding

// Argument key for the tip type
private const val ARG_TYPE = "tip_type"

/**
 * A simple [Fragment] subclass.
 * Use the [TipFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TipFragment : Fragment() {
    /**
     * Null until onCreate reads the arguments, and it stays null if the fragment has no arguments
     * bundle. A null value selects the else branches in onViewCreated.
     */
    private var type: TipType? = null

    private var _binding: FragmentTipBinding? = null
    /**
     * This non-null accessor only works between onCreateView and onDestroy, while _binding is set;
     * reading it outside that window throws.
     */
    private val binding get() = _binding!!

    enum class TipType(val value: Int) {
        MTS_WELCOME(1),
        MTS_FIND_TEAMS(2),
        LOCATION_SERVICES(3),
        MTS_NOTIFICATIONS(4),
        MN360_WELCOME(5),
        MN360_SETTINGS(6),
        MN360_NOTIFICATIONS(7)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The cast is to a non-null type, so a bundle that lacks this key fails here rather
            // than leaving type null.
            type = it.getSerializable(ARG_TYPE) as TipType
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        _binding = FragmentTipBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val imageView = binding.tipImage
        // Each tip type maps to its own illustration. A null type falls through to else, which
        // passes null and leaves the image empty.
        val drawable = when (type) {
            TipType.MTS_WELCOME -> resources.getDrawable(R.drawable.tips_mts_welcome, null)
            TipType.MTS_FIND_TEAMS -> resources.getDrawable(R.drawable.tips_mts_find, null)
            TipType.LOCATION_SERVICES -> resources.getDrawable(R.drawable.tips_locationservices, null)
            TipType.MTS_NOTIFICATIONS -> resources.getDrawable(R.drawable.tips_mts_notes, null)
            TipType.MN360_WELCOME -> resources.getDrawable(R.drawable.tips_360_welcome, null)
            TipType.MN360_SETTINGS -> resources.getDrawable(R.drawable.tips_360_personalize, null)
            TipType.MN360_NOTIFICATIONS -> resources.getDrawable(R.drawable.tips_360_notifications, null)
            else -> null
        }

        imageView.setImageDrawable(drawable)
        // The description follows the same type as the drawable choice, so a screen reader
        // announces the tip that is shown. The fallback text is a fixed literal, not a string
        // resource.
        imageView.contentDescription = when (type) {
            TipType.MTS_WELCOME -> getString(R.string.tip_mts_welcome)
            TipType.MTS_FIND_TEAMS -> getString(R.string.tip_mts_find)
            TipType.LOCATION_SERVICES -> getString(R.string.tip_location_services)
            TipType.MTS_NOTIFICATIONS -> getString(R.string.tip_mts_notifications)
            TipType.MN360_WELCOME -> getString(R.string.tip_mn360_welcome)
            TipType.MN360_SETTINGS -> getString(R.string.tip_mn360_personalize)
            TipType.MN360_NOTIFICATIONS -> getString(R.string.tip_mn360_notifications)
            else -> "App usage tip"
        }
    }

    companion object {
        /**
         * Makes the factory callable from Java as TipFragment.newInstance without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(type: TipType) =
            TipFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_TYPE, type)
                }
            }
    }
}
